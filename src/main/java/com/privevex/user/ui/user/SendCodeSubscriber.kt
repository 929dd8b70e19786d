/*
 * Reacts to a successful verification-code request by showing a toast, disabling the tv_get_code
 * view and starting the timer from ValidCodeActivity.countDownTimer. Errors follow
 * ResponseSubscriber, gated by the handleError flag.
 */
package com.privevex.user.ui.user

import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber
import com.yqtravel.user.R

class SendCodeSubscriber(
    private val handleError: Boolean,
    private val view: BaseView,
    subscriberView: BaseView,
    private val activity: ValidCodeActivity
): ResponseSubscriber<Any?>(subscriberView) {

    override fun onSuccess(resp: Any?, msg: String?) {
        // A non-null body that is not a JsonObject makes this cast throw before the toast is
        // shown.
        var data = resp as JsonObject?
        Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show()
        val getCode = activity.findViewById<TextView>(R.id.tv_get_code)
        getCode.isEnabled = false
        ValidCodeActivity.countDownTimer(activity).start()
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(code: Int, msg: String) {
        super.showError(code, msg)
    }
}
