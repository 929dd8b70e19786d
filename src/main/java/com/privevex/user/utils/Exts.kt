/*
 * Gathers app-wide extension helpers. Two response() overloads subscribe a ResponseBody Flowable
 * through RespSubscriber and pass the parsed data, or the error, back to callbacks.
 * toRequestBody() turns a parameter map into a JSON request body, and wraps it in a base64 payload
 * with a signature when the user is logged in and encryption is on. Other helpers check the
 * current process and running tasks, read one contact, label near dates, check app-op permissions
 * and prepare a storage path. clearLoginInfo() removes session keys from the default MMKV store,
 * including randomKey, which toRequestBody() reads when signing.
 */
package com.privevex.user.utils

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64

import com.privevex.user.application.CApplication
import com.privevex.user.net.RespSubscriber
import com.tencent.mmkv.MMKV

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.ViewUtils

import io.reactivex.Flowable

import java.io.File
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

/***
 * 解析 ResponseBody<T>?
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: RequestHelper, errorToast: Boolean = true, crossinline success: (msg: String?, data: T?) -> Unit
) {
    // Wraps the flowable with ViewUtils.ioToMain and subscribes a RespSubscriber typed to the
    // reified T. onSuccess swaps the arguments, so the caller's callback receives (msg, data).
    ViewUtils.ioToMain(this)
        .subscribe(object : RespSubscriber<T>(helper) {
            override fun onSuccess(t: T?, resultMsg: String?) {
                success(resultMsg, t)
            }

            // The caller's errorToast flag is returned here for RespSubscriber to read when a
            // request fails.
            override fun showToast(): Boolean {
                return errorToast
            }

            override fun onError(code: Int, errorMsg: String) {
                super.onError(code, errorMsg)
            }
        })
}

/***
 * 解析 ResponseBody<T>?
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: RequestHelper,
    errorToast: Boolean = true,
    crossinline success: (msg: String?, data: T?) -> Unit,
    crossinline error: (code: Int, msg: String) -> Unit
) {
    ViewUtils.ioToMain(this)
        .subscribe(object : RespSubscriber<T>(helper) {
            override fun onSuccess(t: T?, resultMsg: String?) {
                success(resultMsg, t)
            }

            override fun showToast(): Boolean {
                return errorToast
            }

            override fun onError(code: Int, errorMsg: String) {
                // The base handling runs first, and then the caller's error callback receives the
                // same code and message.
                super.onError(code, errorMsg)
                error(code, errorMsg)
            }
        })
}

inline fun Application.isCApp(next: (app: CApplication) -> Unit) {
    if (this is CApplication) {
        next(this)
    }
}

inline fun Application.isMainProcess(next: () -> Unit) {
    // Looks up this pid in the running process list and runs next() only when that process is
    // named exactly after the package, which is the default process name. If the list is null or
    // the pid is absent, processName stays empty and next() is skipped.
    val pid = android.os.Process.myPid()
    var processName = ""
    val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningApps = manager.runningAppProcesses
    if (runningApps != null) {
        for (info in runningApps) {
            if (info.pid == pid) {
                processName = info.processName
            }
        }
    }
    if (TextUtils.equals(processName, this.packageName)) {
        next()
    }
}

fun Map<String, String>?.toRequestBody(): RequestBody {
    // In both the logged-out branch and the unencrypted logged-in branch the map is sent as plain
    // JSON, and a null map becomes {}.
    if (!CApplication.isLoggedIn()) {
        val data: String = JSONObject(this ?: HashMap<String, String>()).toString()
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
    } else {
        if (CApplication.isEncryptEnabled()) {
            val params = this ?: HashMap<String, String>()
            val encrypt = LinkedHashMap<String, String>()

            ViewUtils.log(this, "--http->" + params)
            // The map is serialised to JSON and its UTF-8 bytes are base64-encoded with NO_WRAP,
            // so there are no line breaks. The body becomes {"object": base64, "sign": sign(base64
            // + randomKey)}. For example, {"a":"1"} travels only as its base64 text plus that
            // signature.
            val data: String = JSONObject(params).toString()
            val base64Data = Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
            encrypt.putAll(
                mutableMapOf(
                    "object" to base64Data,
                    "sign" to ViewUtils.sign(
                        base64Data + MMKV.defaultMMKV()
                            .decodeString("randomKey")
                    )
                )
            )
            val json = JSONObject(encrypt).toString()
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        } else {
            val json = JSONObject(this ?: HashMap<String, String>()).toString()
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        }
    }
}

/** The same for values that may be null (sent as JSON null). */
@Suppress("UNCHECKED_CAST")
@JvmName("toRequestBodyNullable")
fun Map<String, String?>?.toRequestBody(): RequestBody = (this as Map<String, String>?).toRequestBody()

fun Context?.getPhoneContacts(uri: Uri?): Array<String>? {
    // Reads only the first row of the cursor for the uri. Index 0 holds the display name and index
    // 1 the phone number, each empty when the column value is null. A null context, a null uri, a
    // null cursor or an empty result all give null, and the cursor is closed on both paths.
    if (uri == null || this == null) {
        return null
    }
    //联系人的姓名
    val contact = Array(2) { "" }
    //得到ContentResolver对象
    val cursor = contentResolver.query(uri, null, null, null, null)
    // 取得电话本中开始一项的光标 必须先moveToFirst()
    if (cursor != null && cursor.moveToFirst()) {
        contact[0] = cursor.getString(
            cursor.getColumnIndex(
                ContactsContract.Contacts.DISPLAY_NAME
            )
        ) ?: ""
        contact[1] = cursor.getString(
            cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
        ) ?: ""
        cursor.close()
    } else {
        cursor?.close()
        return null
    }
    return contact
}

fun String?.parseCNTime(): String {
    // Compares only the date part of the parsed "yyyy-MM-dd HH:mm" value. A time on the current
    // day gives "今天 MM月dd日 HH:mm", the next day "明天 …", and the day after "后天 …". Anything else
    // gets the full date and time.
    val timestamp = DateUtils.parseToMillis(this, "yyyy-MM-dd HH:mm")
    val calendar = Calendar.getInstance()
    val todayTimestamp = calendar.timeInMillis
    val todayDay = calendar.get(Calendar.DAY_OF_MONTH)
    // Calendar is lenient by default, so on the 31st the day-32 setting rolls over to the 1st of
    // the next month. This keeps tomorrow and the day after correct across month ends.
    calendar.set(Calendar.DAY_OF_MONTH, todayDay + 1)
    val tomorrowTimestamp = calendar.timeInMillis
    calendar.set(Calendar.DAY_OF_MONTH, todayDay + 2)
    val afterTomorrowTimestamp = calendar.timeInMillis
    return when (DateUtils.format(timestamp, "yyyy-MM-dd")) {
        DateUtils.format(todayTimestamp, "yyyy-MM-dd") -> {
            "今天 ${DateUtils.format(timestamp, "MM月dd日 HH:mm")}"
        }
        DateUtils.format(tomorrowTimestamp, "yyyy-MM-dd") -> {
            "明天 ${DateUtils.format(timestamp, "MM月dd日 HH:mm")}"
        }
        DateUtils.format(afterTomorrowTimestamp, "yyyy-MM-dd") -> {
            "后天 ${DateUtils.format(timestamp, "MM月dd日 HH:mm")}"
        }
        else -> {
            DateUtils.format(timestamp, "yyyy-MM-dd HH:mm")
        }
    }
}


fun Context.checkPermissionByOps(permission: String): Boolean {
    val appOpsManager = getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
    var mode: Int? = null
    // From API 23 (M), the app-op mode for the permission is read for this uid and package. Below
    // that version the check always passes. A missing AppOpsManager leaves mode null and returns
    // false, and any mode other than MODE_ALLOWED also returns false.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        if (appOpsManager != null) {
            mode = appOpsManager.checkOp(
                AppOpsManager.permissionToOp(permission), android.os.Process.myUid(),
                packageName
            )
        }
    } else {
        mode = AppOpsManager.MODE_ALLOWED
    }
    return mode != null && mode == AppOpsManager.MODE_ALLOWED
}

fun Context.isAppRun(): Boolean {
    val am = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    var isAppRunning = false
    if (am != null) {
        // Looks through up to 100 running tasks and returns true on the first task whose base
        // activity belongs to this package. An empty list gives false.
        val list = am.getRunningTasks(100)
        if (list.size <= 0) {
            return false
        }
        for (info in list) {
            if (info.baseActivity!!.packageName == this.packageName) {
                isAppRunning = true
                break
            }
        }
    }
    return isAppRunning
}

fun Context.initFilePath(): String {
    // Prefers the app's external files directory and falls back to the external cache directory.
    // Only the fallback path gets a trailing slash, and the directory is created when it does not
    // exist.
    val pathname: String =
        if (null != this.getExternalFilesDir(null)) {
            this.getExternalFilesDir(null)!!.absolutePath
        } else {
            this.externalCacheDir!!.absolutePath + "/"
        }
    val file = File(pathname)

    if (!file.exists()) {
        file.mkdirs()
    }
    ViewUtils.log(this, "pathname: " + pathname)
    return pathname
}

fun Any.clearLoginInfo() {
    // Declared on Any so the session can be cleared from anywhere. Removing randomKey also removes
    // the stored key that toRequestBody() appends when signing encrypted requests.
    MMKV.defaultMMKV().removeValueForKey("userId")
    MMKV.defaultMMKV().removeValueForKey("easeMobAccount")
    MMKV.defaultMMKV().removeValueForKey("easeMobPWD")
    MMKV.defaultMMKV().removeValueForKey("userHead")
    MMKV.defaultMMKV().removeValueForKey("userNick")
    MMKV.defaultMMKV().removeValueForKey("randomKey")
    MMKV.defaultMMKV().removeValueForKey("token")
    MMKV.defaultMMKV().removeValueForKey("userPhone")
    MMKV.defaultMMKV().removeValueForKey("userPhoneArea")    // 区号
    MMKV.defaultMMKV().removeValueForKey("bankName")
    MMKV.defaultMMKV().removeValueForKey("bankCard")
    MMKV.defaultMMKV().removeValueForKey("bankCardUserName")
    MMKV.defaultMMKV().removeValueForKey("userRemark")
    MMKV.defaultMMKV().removeValueForKey("realName")
    MMKV.defaultMMKV().removeValueForKey("idCard")
    MMKV.defaultMMKV().removeValueForKey("wx_openId")
    MMKV.defaultMMKV().removeValueForKey("openSecretPhone")//绑定手机隐私
}
