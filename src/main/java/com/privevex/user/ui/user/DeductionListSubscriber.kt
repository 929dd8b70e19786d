/*
 * Fills the purchase screen's tier list from the expenseMoney/rule response and preselects the
 * first tier.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.utils.formatMoney
import cn.kt.baselib.view.BaseView
import com.privevex.user.models.Deduction
import com.privevex.user.net.RespSubscriber

class DeductionListSubscriber(private val handleError: Boolean, private val view: BaseView?,
                              baseView: BaseView, private val activity: BuyDeductionActivity) : RespSubscriber<ArrayList<Deduction>>(baseView) {
    override fun showToast(): Boolean {
        return handleError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: ArrayList<Deduction>?, msg: String?) {
        // Results are appended to the existing list and do not replace it.
        resp?.let {
            activity.deductions.addAll(it)
        }
        // Even when the body is null, the first tier already in the list is marked, becomes
        // selectedDeduction and drives the amounts; for example, buyMoney 100.0 and returnMoney
        // 20.0 give a total of 120.0 before formatting, and a null amount counts as 0.0.
        if (activity.deductions.isNotEmpty()) {
            activity.deductions[0].isSelected = true
            activity.selectedDeduction = activity.deductions[0]
            activity.selectedDeduction?.apply {
                activity.refreshMoneyUI(buyMoney.formatMoney(), returnMoney.formatMoney(), ((buyMoney
                        ?: 0.0) + (returnMoney ?: 0.0)).formatMoney())
            }
        }

        activity.deductionAdapter.notifyDataSetChanged()
    }
}
