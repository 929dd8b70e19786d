/*
 * Handles a created order and decides the next payment step. It shows a toast and stores orderId
 * as the invoice id. If the stored money already covers a positive full amount, it finishes at
 * once through onPaySuccess. Otherwise it takes orderNo and routes by the stored pay type to
 * WeChat pay info, Alipay pay info, or the balance password flow.
 */
package com.privevex.user.ui.user

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.JsonExt
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber

class OrderPaySubscriber(
    private val handleError: Boolean,
    private val baseView: BaseView?,
    view: BaseView?,
    private val activity: PerfectInvoiceInfoActivity?
) : ResponseSubscriber<JsonObject?>(
    view
) {

    override fun onSuccess(body: JsonObject?, msg: String?) {
        Toast.makeText(activity, "", Toast.LENGTH_SHORT).show()
        PerfectInvoiceInfoActivity.setInvoiceId(
            activity,
            (if (body == null) null else JsonExt.getString(
                body,
                "orderId"
            )) ?: ""
        )
        // Example: full 50 and money 50 (or 60) finish here. A full amount of 0 never finishes
        // here, even when money is also 0.
        if (PerfectInvoiceInfoActivity.getMoney(activity) >= PerfectInvoiceInfoActivity.getFullMoney(
                activity
            ) && PerfectInvoiceInfoActivity.getFullMoney(activity) > 0
        ) {
            activity!!.onPaySuccess()
            return
        }
        // Read only after the early return; a missing orderNo goes on as an empty string.
        val orderNo =
            (if (body == null) null else JsonExt.getString(
                body,
                "orderNo"
            )) ?: ""
        // 1: WeChat pay info, 2: Alipay pay info, anything else: balance payment
        when (PerfectInvoiceInfoActivity.getPayType(activity)) {
            1 -> PerfectInvoiceInfoActivity.getWeChatPayInfoFor(
                activity,
                orderNo
            )
            2 -> PerfectInvoiceInfoActivity.getAliPayInfoFor(activity, orderNo)
            else -> if (PerfectInvoiceInfoActivity.getTradePwd(activity).length > 0) {
                // A trade password already held by the activity skips the server check. Otherwise
                // checkPayPwdFor leads to TradePwdCheckSubscriber, which fetches it first.
                PerfectInvoiceInfoActivity.showPayPwdDialogFor(activity!!, orderNo)
            } else PerfectInvoiceInfoActivity.checkPayPwdFor(activity!!, orderNo)
        }
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(errorCode: Int, errorMsg: String) {
        super.showError(errorCode, errorMsg)
    }
}
