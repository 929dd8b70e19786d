/*
 * Handles the trade password update response: on success it shows a confirmation toast, sets
 * RESULT_OK and finishes the ResetTradePwdActivity it was given.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.widget.Toast
import cn.kt.baselib.mvp.BaseView
import com.google.gson.JsonObject
import com.privevex.user.net.RespSubscriber

class UpdatePayPwdCallback(private val handleError : Boolean, private val view : BaseView,
                          baseView: BaseView, val activity : ResetTradePwdActivity) : RespSubscriber<JsonObject>(baseView) {
    override fun showToast(): Boolean {
        // Returns the constructor flag unchanged; its one call site passes true.
        return handleError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        Toast.makeText(activity, "交易密码修改成功", Toast.LENGTH_SHORT).show()
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
