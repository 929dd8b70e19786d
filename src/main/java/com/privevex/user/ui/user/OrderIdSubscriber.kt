/*
 * Handles a created order. It shows a toast, stores the response's orderId as the activity's
 * invoice id and then calls onPaySuccess. No payment step follows.
 */
package com.privevex.user.ui.user

import android.widget.Toast
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.JsonExt
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber

class OrderIdSubscriber(
    private val handleError: Boolean,
    private val baseView: BaseView?,
    view: BaseView?,
    private val activity: PerfectInvoiceInfoActivity?
) : ResponseSubscriber<JsonObject?>(
    view
) {

    override fun onSuccess(body: JsonObject?, msg: String?) {
        Toast.makeText(activity, "", Toast.LENGTH_SHORT).show()
        // A null body or a missing orderId stores an empty id instead of null, and the success
        // path still runs.
        PerfectInvoiceInfoActivity.setInvoiceId(
            activity,
            (if (body == null) null else JsonExt.getString(
                body,
                "orderId"
            )) ?: ""
        )
        activity!!.onPaySuccess()
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(errorCode: Int, errorMsg: String) {
        super.showError(errorCode, errorMsg)
    }
}
