/*
 * Handles the trade password check before a balance payment for orderNo. It stores the string read
 * from the response in the activity through setTradePwd and then reads it back. A non-empty value
 * opens the pay password dialog for the order. An empty one sends the user to SetTradePwd2Activity
 * to create a password first. A null body does nothing.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.JsonExt
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber
import org.jetbrains.anko.startActivityForResult

class TradePwdCheckSubscriber(
    private val handleError: Boolean,
    private val baseView: BaseView?,
    view: BaseView?,
    private val activity: PerfectInvoiceInfoActivity?,
    private val orderNo: String
) : ResponseSubscriber<JsonObject?>(
    view
) {

    override fun onSuccess(body: JsonObject?, msg: String?) {
        if (body != null) {
            PerfectInvoiceInfoActivity.setTradePwd(
                activity,
                JsonExt.getString(
                    body,
                    ""
                )
            )
            // The check uses the value read back from the activity, so the next OrderPaySubscriber
            // run can skip this request when it is non-empty.
            if (PerfectInvoiceInfoActivity.getTradePwd(activity).isNotEmpty()) {
                PerfectInvoiceInfoActivity.showPayPwdDialogFor(
                    activity!!, orderNo
                )
            } else {
                // Request code 5 lets the activity spot the return from password setup in
                // onActivityResult.
                activity!!.startActivityForResult<SetTradePwd2Activity>(5)
            }

        }
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(errorCode: Int, errorMsg: String) {
        super.showError(errorCode, errorMsg)
    }
}
