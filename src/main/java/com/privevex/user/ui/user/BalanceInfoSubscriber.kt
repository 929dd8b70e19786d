/*
 * Handles the balance query result for PerfectInvoiceInfoActivity. It stores balanceMoney through
 * the activity's static setter and shows the stored value, formatted, in tv_balance_money.
 * canUseBalance then decides between two paths: preselect balance payment (pay type 0) and hide
 * the top-up hints, or show those hints. Errors go to ResponseSubscriber, and the handleError flag
 * decides whether it handles them.
 */
package com.privevex.user.ui.user

import android.widget.TextView
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.JsonExt
import cn.kt.baselib.utils.ViewUtils
import com.google.gson.JsonObject
import com.privevex.user.R
import com.privevex.user.api.ResponseSubscriber

class BalanceInfoSubscriber(
    private val handleError: Boolean,
    private val baseView: BaseView?,
    view: BaseView?,
    private val activity: PerfectInvoiceInfoActivity?
) : ResponseSubscriber<JsonObject?>(
    view
) {

    override fun onSuccess(body: JsonObject?, msg: String?) {
        // With a null body the stored balance and all views stay as they were.
        if (body != null) {
            PerfectInvoiceInfoActivity.setBalanceMoney(
                activity, JsonExt.getDouble(
                    body,
                    "balanceMoney"
                )
            )
            val tvBalanceMoney = activity!!.findViewById<TextView>(R.id.tv_balance_money)
            // The text is built from getBalanceMoney rather than the parsed number, so it shows
            // whatever value the activity kept.
            tvBalanceMoney.text = StringBuilder().append("").append(
                ViewUtils.format(
                    PerfectInvoiceInfoActivity.getBalanceMoney(
                        activity
                    )
                )
            ).toString()
            // Enough balance: preselect balance payment and hide the top-up hints
            if (PerfectInvoiceInfoActivity.canUseBalance(activity)) {
                // Pay type 0 is the balance choice; OrderPaySubscriber sends every type other than
                // 1 or 2 down the balance password path.
                PerfectInvoiceInfoActivity.setPayType(activity, 0)
                PerfectInvoiceInfoActivity.selectPayTypeView(activity, activity.findViewById<TextView>(R.id.tv_balance_pay))
                ViewUtils.hide(
                    activity
                        .findViewById<TextView>(R.id.tv_charge_balance)
                )
                ViewUtils.hide(activity.findViewById<TextView>(R.id.tv_balance_low))
            } else {
                // Both hints are shown again, so a later balance query that finds too little money
                // undoes an earlier hide.
                ViewUtils.show(
                    activity
                        .findViewById<TextView>(R.id.tv_charge_balance)
                )
                ViewUtils.show(activity.findViewById<TextView>(R.id.tv_balance_low))
            }
        }
    }

    /**
     * Returns the constructor flag, so the code that creates this subscriber decides whether
     * errors are handled here.
     */
    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(errorCode: Int, errorMsg: String) {
        super.showError(errorCode, errorMsg)
    }
}
