/*
 * Handles the invoice/detail response for InvoiceDetailActivity: a non-null invoice replaces
 * mInvoice and redraws the screen, while a null body leaves it unchanged.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.privevex.user.models.Invoice
import com.privevex.user.net.RespSubscriber

class InvoiceSubscriber(
    private val shouldHandle: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val activity: InvoiceDetailActivity
) : RespSubscriber<Invoice>(view) {

    override fun onSuccess(resp: Invoice?, msg: String?) {
        resp?.run {
            activity.mInvoice = this
            activity.updateViews()

        }
    }

    /**
     * Whether the base subscriber shows toasts follows the shouldHandle flag given at
     * construction.
     */
    override fun showToast() = shouldHandle

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }
}
