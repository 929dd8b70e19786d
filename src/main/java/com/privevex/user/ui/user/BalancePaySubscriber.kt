/*
 * Handles the result of paying an order from the balance. On success it calls the activity's
 * onPaySuccess. On error it first lets ResponseSubscriber show the error. For error code 2, and
 * for code 1 when the message check passes, it then opens a ConfirmDialog that either reopens the
 * pay password dialog for the same orderNo or starts phone validation.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.dialog.ConfirmDialog
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class BalancePaySubscriber(
    private val handleError: Boolean,
    private val baseView: BaseView?,
    view: BaseView?,
    private val activity: PerfectInvoiceInfoActivity?,
    hostActivity: PerfectInvoiceInfoActivity?,
    private val orderNo: String
) : ResponseSubscriber<String?>(
    view
) {

    override fun onSuccess(body: String?, msg: String?) {
        activity!!.onPaySuccess()
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(errorCode: Int, errorMsg: String) {
        super.showError(errorCode, errorMsg)
        if (errorCode == 2 || errorCode == 1 && errorMsg.contains(
                ""
            )
        ) {
            val dialog = ConfirmDialog()
            dialog.withArguments("msg" to "", "left" to "", "right" to "")
            // First button retries the password entry, the other one opens phone validation
            dialog.setCallback { index, _ ->
                if (index == 0) {
                    PerfectInvoiceInfoActivity.showPayPwdDialogFor(
                        activity!!, orderNo
                    )
                } else {
                    // Request code 3 lets the activity tell this result apart in onActivityResult.
                    activity!!.startActivityForResult<ValidPhoneActivity>(3)
                }
            }
            dialog.showDialog(activity!!.supportFragmentManager, "")
        }
    }
}
