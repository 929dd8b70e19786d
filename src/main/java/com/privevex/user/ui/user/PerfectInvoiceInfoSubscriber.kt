/*
 * Turns a successful JSON response into a PayInfo and passes it to PayUtil.weChatPay, doing
 * nothing when the response is null. Errors go to the base ResponseSubscriber, and
 * shouldHandleError reports the handleErrors flag given to the constructor.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.models.PayInfo
import com.privevex.user.utils.PayUtil

class PerfectInvoiceInfoSubscriber(
    private val handleErrors: Boolean,
    private val view: BaseView,
    baseView: BaseView
) : ResponseSubscriber<JsonObject>(baseView) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        resp?.let {
            // Gson fills PayInfo from the JSON object, and the anonymous TypeToken subclass
            // supplies the PayInfo type to deserialize into.
            val payInfo = Gson().fromJson<PayInfo>(
                it, object : TypeToken<PayInfo>() {
                }.type
            )

            PayUtil.weChatPay(payInfo)
        }
    }

    override fun showError(code: Int, msg: String) {
        super.showError(code, msg)
    }

    override fun shouldHandleError(): Boolean = handleErrors
}
