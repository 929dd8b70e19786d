/*
 * Takes the orderInfo string from the response and passes it, with the activity, to PayUtil.aliPay
 * to start an Alipay payment. A null body starts nothing.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.JsonExt
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.utils.PayUtil

class OrderInfoPaySubscriber(
    private val handleError: Boolean,
    private val baseView: BaseView?,
    view: BaseView?,
    private val activity: PerfectInvoiceInfoActivity?
) : ResponseSubscriber<JsonObject?>(
    view
) {

    override fun onSuccess(body: JsonObject?, msg: String?) {
        if (body != null) {
            val orderInfo = JsonExt.getString(
                body, "orderInfo"
            )
            // orderInfo is passed on as returned, with no check here.
            PayUtil.aliPay(activity!!, orderInfo)
        }
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(errorCode: Int, errorMsg: String) {
        super.showError(errorCode, errorMsg)
    }
}
