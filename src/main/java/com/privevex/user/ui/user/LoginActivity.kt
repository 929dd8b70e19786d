/*
 * Runs a login screen with two routes: phone number plus SMS code, and WeChat. Sending a code goes
 * verifyPhone → next (registration check) → RegisterCheckSubscriber → sendSms → SmsSendSubscriber,
 * which starts the countdown. Logging in goes smsLogin → AuthSubscriber, or wxLogin → thirdLogin →
 * WeChatAuthSubscriber, which may detour to BindPhoneActivity. Every login that succeeds goes
 * through saveLogin, which writes the credentials to MMKV. It then fetches the user's details, and
 * UserDetailSubscriber closes the screen with RESULT_OK. The nested subscribers hold a reference
 * to this activity and call its private members, so they share its state: areaCode, the agreement
 * URLs and the countdown timer.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.bindAuthResult
import cn.kt.baselib.utils.bindDisposable
import cn.kt.baselib.utils.ioMainFlowable
import cn.kt.baselib.utils.ioMainObservable
import cn.kt.baselib.utils.isPhoneNumber
import cn.kt.baselib.view.BaseView

import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.privevex.user.api.ApiUrls
import com.privevex.user.application.CApplication
import com.privevex.user.models.AppSetting
import com.privevex.user.models.WeChatInfo
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

import android.os.CountDownTimer
import java.util.concurrent.TimeUnit

class LoginActivity : TitleActivity() {

    /**
     * Time of the previous tap on tvDebug, where 0 means no tap yet; together with debugClickCount
     * it detects a burst of fast taps that opens the debug screen.
     */
    private var lastClickTime = 0L
    private var debugClickCount = 0

    /**
     * Dialing code sent as areaNo with every phone request; onCreate sets the China code, and a
     * country picked in SelectCountryCodeActivity replaces it.
     */
    private var areaCode = ""
    /**
     * Lazy, so the share API is only obtained once WeChat login or onActivityResult needs it.
     */
    private val shareApi by lazy { UMShareAPI.get(this) }

    /**
     * Relative paths from the app settings; each is appended to ApiUrls.instance.baseUrl, and an
     * empty value means the settings have not been loaded yet.
     */
    private var lawUrl = ""
    private var privacyUrl = ""

    //短信验证倒计时计时器
    private val countDownTimer = SmsCountDownTimer(this, 60000L, 1000L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setTitle(getString(R.string.str_login))

        areaCode = getString(R.string.str_china_code)
        tv_prefix.setOnClickListener { startActivityForResult<SelectCountryCodeActivity>(0) }
        tv_no_longer_use.setOnClickListener { startActivity<PhoneUnusedActivity>() }

        tv_send.setOnClickListener {
            verifyPhone()
        }

        tv_next.setOnClickListener {
            //smsLogin
            smsLogin()
        }

        tv_wechat.setOnClickListener {
            wxLogin()
        }
        tv_protocol.setOnClickListener {
            // With no URL yet, the settings are fetched with needJump = true, and refreshData then
            // opens the page once they arrive.
            if (lawUrl.isEmpty()) {
                showLoading(cancelable = false)
                getAppSetting(true)
            } else {
                startActivity<WebViewActivity>(
                        "url" to ApiUrls.instance.baseUrl + lawUrl,
                        "title" to "用户协议")
            }
        }

        tv_protocol1.setOnClickListener {
            if (privacyUrl.isEmpty()) {
                showLoading(cancelable = false)
                getAppSetting(true)
            } else {
                startActivity<WebViewActivity>(
                        "url" to ApiUrls.instance.baseUrl + privacyUrl,
                        "title" to "隐私政策")
            }
        }

        tv_protocol_agree.setOnClickListener(AgreeCheckListener.instance)

        tvDebug.setOnClickListener {
            val currentTime = System.currentTimeMillis()
            // The first tap ever sets the time to itself, so its gap is 0 and it counts. The first
            // burst therefore needs 15 taps, each under 500 ms after the one before. A later burst
            // needs 16, because its first tap resets the count to 0.
            if (lastClickTime == 0L) {
                lastClickTime = currentTime
            }

            if (currentTime - lastClickTime < 500) {
                debugClickCount++
            } else {
                debugClickCount = 0
            }
            lastClickTime = currentTime
            if (debugClickCount >= 15) {
                debugClickCount = 0

                startActivity<DebugSettingActivity>()
            }
        }

        // 登录按钮可点击
        bindDisposable(et_phone.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS).ioMainObservable().subscribe {
            // Each field's observer checks its own new text and the other field's current text, so
            // the button is enabled only when both fields are non-empty, 300 ms after typing
            // stops.
            tv_next.isEnabled = it.editable()?.isNotEmpty() == true && et_code.text?.isNotEmpty() == true
        }, this)

        bindDisposable(et_code.afterTextChangeEvents().debounce(300, TimeUnit.MILLISECONDS).ioMainObservable().subscribe {
            tv_next.isEnabled = it.editable()?.isNotEmpty() == true && et_phone.text?.isNotEmpty() == true
        }, this)

        tv_no_longer_use.paint.run {
            flags = Paint.UNDERLINE_TEXT_FLAG
            isAntiAlias = true
        }
        tv_next.isEnabled = false

        // Settings already cached in CApplication fill the URLs with no request; the return leaves
        // onCreate early, so this block must stay after all the view setup above.
        application.let {
            if (it is CApplication) {
                if (it.appSetting.isNotEmpty()) {
                    refreshData(it.appSetting, false)
                    return
                }
            }
        }

        showLoading(cancelable = false)
        getAppSetting(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Passed on first so the share SDK gets the result of the WeChat authorization, whatever
        // the request code.
        shareApi.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    if (data != null) {
                        areaCode = data.getStringExtra("code")
                        tv_prefix.text = getString(R.string.str_country_code, areaCode)
                    }
                }
                // Request 1 is BindPhoneActivity, started for an unbound WeChat account; its
                // success counts as a finished login.
                1 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                2 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Checks the number before asking for a code. China numbers must pass isPhoneNumber; any other
     * area needs at least 8 characters, so "1234567" is rejected.
     */
    private fun verifyPhone() {
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (areaCode == getString(R.string.str_china_code)) {
            if (!isPhoneNumber(phone)) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }
        next(phone)
    }

    /**
     * The checks run in order: phone empty, code empty, number format, agreement ticked. Only the
     * first failure is shown as a toast.
     */
    private fun smsLogin() {
        val phone = et_phone.text.toString()
        val code = et_code.text.toString()

        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_code_empty), Toast.LENGTH_SHORT).show()
            return
        }

        if (areaCode == getString(R.string.str_china_code)) {
            if (!isPhoneNumber(phone)) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }

        if (!tv_protocol_agree.isSelected) {
            Toast.makeText(this, "请确定阅读并同意用户协议及隐私政策", Toast.LENGTH_SHORT).show()
            return
        }

        showLoading()
        val params = mapOf("phone" to phone, "areaNo" to areaCode, "code" to code)
        // With handleError true, server errors are shown as toasts; on success AuthSubscriber
        // passes the response to saveLogin.
        ApiUrls.instance.apiService.post("user/auth", params).ioMainFlowable().subscribe(
                AuthSubscriber(true, this, this, this)
        )
    }

    /**
     * 判断是否注册手机并下一步
     */
    private fun next(phone: String) {
        showLoading()
        val params = mapOf("phone" to phone, "areaNo" to areaCode)
        ApiUrls.instance.apiService.get("user/isRegist", params).ioMainFlowable().subscribe(
                RegisterCheckSubscriber(false, this, this, this, phone)
        )
    }

    /**
     * 发送短信验证码
     */
    private fun sendSms(phone: String, type: String) {
        // codeType is always "0" in this request; the type argument is not put into the
        // parameters.
        val params = mapOf("phone" to phone, "areaNo" to areaCode, "codeType" to "0")
        ApiUrls.instance.apiService.post("smsRecord/sendSms", params).ioMainFlowable().subscribe(
                SmsSendSubscriber(true, this, this, this)
        )
    }

    /**
     * 微信登录
     */
    private fun wxLogin() {
        // The WeChat API is set up before the installed-app check, because that check uses it.
        PayUtil.instance.initWeChatPay(this, "WECHAT_APP_ID")
        if (!PayUtil.instance.checkSupportWeChat(this)) {
            Toast.makeText(this, "请先安装微信！", Toast.LENGTH_SHORT).show()
            return
        }

        // onStart shows the loading view, and each of the three end callbacks hides it again.
        shareApi.getPlatformInfo(this@LoginActivity, SHARE_MEDIA.WEIXIN, object : UMAuthListener {
            override fun onComplete(platform: SHARE_MEDIA?, action: Int, info: MutableMap<String, String>?) {
                hideLoading()
                bindAuthResult(this, info)
                if (info != null) {
                    // A missing field becomes an empty string, so thirdLogin always gets five
                    // non-null values.
                    val openId = info["openid"] ?: ""
                    val unionId = info["unionid"] ?: ""
                    val name = info["name"] ?: ""
                    val gender = info["gender"] ?: ""
                    val avatar = info["iconurl"] ?: ""
                    thirdLogin(name, openId, unionId, avatar, gender)
                } else {
                    Toast.makeText(this@LoginActivity, "拉取微信信息异常！", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancel(platform: SHARE_MEDIA?, action: Int) {
                Toast.makeText(this@LoginActivity, "取消登录", Toast.LENGTH_SHORT).show()
                hideLoading()
            }

            override fun onError(platform: SHARE_MEDIA?, action: Int, e: Throwable?) {
                Toast.makeText(this@LoginActivity, "微信登录异常！", Toast.LENGTH_SHORT).show()
                hideLoading()
            }

            override fun onStart(platform: SHARE_MEDIA?) {
                showLoading()
            }
        })
    }

    /**
     * 第三方登录
     */
    private fun thirdLogin(nickName: String, openId: String, unionId: String, head: String, gender: String) {
        // The profile is only used if the account turns out to be unbound: it is then handed to
        // BindPhoneActivity as "wxData".
        val weInfo = WeChatInfo(openId).apply {
            nick = nickName
            this.head = head
            this.gender = gender
        }
        // Only the two WeChat ids go to the server; the name, avatar and gender stay local.
        val params = mapOf("openId" to openId, "unionId" to unionId)
        ApiUrls.instance.apiService.post("user/wechatAuth", params).ioMainFlowable().subscribe(
                WeChatAuthSubscriber(false, this, this, this, openId, unionId, weInfo)
        )
    }

    /*
    获取用户信息
     */
    private fun getUserInfo(userId: String) {
        showLoading()
        // Unlike the other requests, this map is sent through toRequestBody rather than as a plain
        // map.
        val params = mapOf("id" to userId)
        ApiUrls.instance.apiService.post("user/detail", params.toRequestBody()).ioMainFlowable().subscribe(
                UserDetailSubscriber(true, this, this, this)
        )
    }

    /*
    获取app配置信息
     */
    private fun getAppSetting(needJump: Boolean) {
        ApiUrls.instance.apiService.post("more/queryAppSet").ioMainFlowable().subscribe(
                AppSettingSubscriber(true, this, this, this, needJump)
        )
    }

    /**
     * Only the keys "lawH5" and "userPrivacyPolicy" are used and any other key is ignored; a null
     * valueStr becomes "". A null list leaves both URLs as they were.
     */
    private fun refreshData(data: ArrayList<AppSetting>?, needJump: Boolean) {
        data?.run {
            for (setting in this) {
                when (setting.keyStr) {
                    "lawH5" -> {
                        lawUrl = setting.valueStr ?: ""
                    }
                    "userPrivacyPolicy" -> {
                        privacyUrl = setting.valueStr ?: ""
                    }
                }
            }
        }

        // The opened page is always lawUrl, with a combined title, even if the privacy link
        // started the fetch.
        if (needJump) {
            startActivity<WebViewActivity>(
                    "url" to ApiUrls.instance.baseUrl + lawUrl,
                    "title" to "用户协议及隐私政策")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PayUtil.instance.unregisterApp()
        try {
            // Stops the ticks so they do not write to this screen's views after it is destroyed;
            // any exception from cancel is ignored.
            countDownTimer.cancel()
        } catch (e: Exception) {
        }
    }

    /**
     * Started with 60000 ms and 1000 ms ticks. The label shows whole seconds left by integer
     * division: 59999 ms gives 59. The button stays disabled until onFinish.
     */
    class SmsCountDownTimer(private val activity: LoginActivity, millis: Long, interval: Long) : CountDownTimer(millis, interval) {
        override fun onTick(millisUntilFinished: Long) {
            activity.tv_send.isEnabled = false
            activity.tv_send.text = activity.getString(R.string.str_resend_after, millisUntilFinished / 1000)
        }

        override fun onFinish() {
            activity.tv_send.isEnabled = true
            activity.tv_send.text = activity.getString(R.string.str_get_code)
        }
    }

    /** Keeps the login and fetches the user's details. */
    class AuthSubscriber(private val handleError: Boolean, view: BaseView, base: BaseView, private val activity: LoginActivity) : RespSubscriber<JsonObject>(base) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let { activity.saveLogin(it) }
        }

        /**
         * Controls whether RespSubscriber shows error toasts. The registration check and the
         * WeChat auth pass false, so their errors show none.
         */
        override fun showToast() = handleError
    }

    /** Whether registered or not, the code is sent: the first login registers the number. */
    class RegisterCheckSubscriber(private val handleError: Boolean, view: BaseView, base: BaseView, private val activity: LoginActivity,
                                  private val phone: String) : RespSubscriber<Any>(base) {
        override fun onSuccess(resp: Any?, msg: String?) {
            activity.sendSms(phone, resp.toString())
        }

        override fun showToast() = handleError
    }

    /**
     * Calls start again on each success, which restarts the countdown from 60 seconds.
     */
    class SmsSendSubscriber(private val handleError: Boolean, view: BaseView, base: BaseView, private val activity: LoginActivity) : RespSubscriber<Any>(base) {
        override fun onSuccess(resp: Any?, msg: String?) {
            activity.toast("发送成功")
            activity.countDownTimer.start()
        }

        override fun showToast() = handleError
    }

    /** A bound WeChat account logs in; an unbound one first binds a phone. */
    class WeChatAuthSubscriber(private val handleError: Boolean, view: BaseView, base: BaseView, private val activity: LoginActivity,
                               private val openId: String, private val unionId: String, private val weInfo: WeChatInfo) : RespSubscriber<JsonObject>(base) {
        /**
         * A response carrying "token" means the WeChat account is already linked. Anything else,
         * including a null response, opens BindPhoneActivity with request code 1, which
         * onActivityResult handles.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            if (resp != null && resp.has("token")) {
                activity.saveLogin(resp)
            } else {
                activity.startActivityForResult<BindPhoneActivity>(1, "openId" to openId, "unionId" to unionId, "wxData" to weInfo)
            }
        }

        override fun showToast() = handleError
    }

    /** Keeps the user's details, then the login is done. */
    class UserDetailSubscriber(private val handleError: Boolean, view: BaseView, base: BaseView, private val activity: LoginActivity) : RespSubscriber<JsonObject>(base) {
        /**
         * The screen finishes with RESULT_OK even when the response body is null; the details are
         * simply not stored then.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let { saveUserDetail(it) }
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        override fun showToast() = handleError
    }

    /**
     * Stores the list in CApplication so later screens and onCreate skip the request, then fills
     * the URLs; the cast expects the application to be a CApplication.
     */
    class AppSettingSubscriber(private val handleError: Boolean, view: BaseView, base: BaseView, private val activity: LoginActivity,
                               private val needJump: Boolean) : RespSubscriber<ArrayList<AppSetting>>(base) {
        override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
            resp?.let { (activity.application as CApplication).appSetting = it }
            activity.refreshData(resp, needJump)
        }

        override fun showToast() = handleError
    }

    /**
     * Each of "id", "randomKey" and "token" must be present and non-null, since get(...).asString
     * is called on them directly. The stored id is then used to fetch the user's details, which
     * ends the login.
     */
    private fun saveLogin(data: JsonObject) {
        val id = data.get("id").asString
        MMKV.defaultMMKV().encode("userId", id)
        MMKV.defaultMMKV().encode("randomKey", data.get("randomKey").asString)
        MMKV.defaultMMKV().encode("token", data.get("token").asString)
        getUserInfo(id)
    }

    companion object {
        /** Keeps what the screens read of the user: phone, nick, avatar, chat account, real name. */
        fun saveUserDetail(user: JsonObject) {
            // A missing key or a JSON null gives "", so every stored string is non-null.
            fun value(key: String) = user.get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
            MMKV.defaultMMKV().run {
                encode("userPhone", value("phone"))
                encode("userPhoneArea", value("areaNo"))
                encode("userNick", value("nickName"))
                encode("userHead", value("avatar"))
                encode("easeMobAccount", value("easemobId"))
                encode("easeMobPWD", value("easemobPwd"))
                encode("realName", value("realName"))
                encode("idCard", value("idCard"))
                encode("wx_openId", value("openId"))
                // Stored as an Int: "0" gives 0, while a missing or non-numeric value gives 1.
                encode("openSecretPhone", value("openSecretPhone").toIntOrNull() ?: 1)
            }
        }
    }
}
