/*
 * Turns the reply to an invoice detail request into navigation: on success it opens
 * InvoiceDetailActivity with the returned Invoice under "data" and closes the given activity,
 * while errors go to the parent handler.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.privevex.user.models.Invoice
import com.privevex.user.net.RespSubscriber
import org.jetbrains.anko.startActivity

class InvoiceOpenSubscriber(private val toast: Boolean,
                        private val baseView: BaseView, view: BaseView?,
                        private val activity: InvoiceSuccessActivity
) : RespSubscriber<Invoice>(view) {
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: Invoice?, msg: String?) {
        activity.apply {
            startActivity<InvoiceDetailActivity>("data" to resp)
            // This is InvoiceSuccessActivity's own finish override, so RESULT_OK is set before it
            // closes.
            finish()
        }
    }

    override fun showToast(): Boolean = toast
}
