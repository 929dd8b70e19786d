// Stand-in for the base library (cn.kt.baselib), written from the app's callers: open the dialer
// with a number (ACTION_DIAL, no permission needed), and two hooks the callers need no effect from.
@file:JvmName("PhoneKt")
package cn.kt.baselib.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.widget.Toast

/** Opens the dialer with [phone] filled in. */
fun Context.callPhone(phone: String?) {
    val number = phone?.trim().orEmpty()
    if (number.isEmpty()) {
        Toast.makeText(this, "暂无电话号码", Toast.LENGTH_SHORT).show()
        return
    }
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "无法拨打电话", Toast.LENGTH_SHORT).show()
    }
}

/** Opens the dialer with [phone] filled in. */
fun Fragment.callPhone(phone: String?) {
    (activity ?: context)?.callPhone(phone)
}

/** Opens the dialer with [phone] filled in. */
fun Activity.call(phone: String?) = callPhone(phone)

/** Third-party sign-in result hook; the callers need no effect: it is logged. */
fun bindAuthResult(listener: Any?, info: Map<String, String>?) {
    log("auth result from ${listener?.javaClass?.simpleName}: ${info?.keys}")
}

/** Hook at the end of an activity's onCreate; nothing to do. */
fun Activity.safeOnCreate() {}
