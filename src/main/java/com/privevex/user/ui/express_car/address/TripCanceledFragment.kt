/*
 * Shows a canceled trip's details from an Order in the arguments, filled in once on first
 * visibility; the host calls onSheetChange to push the content container below a bottom sheet.
 */
package com.privevex.user.ui.express_car.address

import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.formatNumber
import com.privevex.user.models.Order
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_trip_canceled.*
import org.jetbrains.anko.dip

class TripCanceledFragment : BaseFragment() {

    /**
     * Needs a Serializable Order under the key "data"; it is read once, on first use.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_canceled
    }

    override fun onFirstVisibleToUser() {

        // States 20, 21 and 22 each set who canceled; any other state leaves the layout's own
        // text.
        when (order.state) {
            20 -> tv_cancel_by.text = "用户取消"
            21 -> tv_cancel_by.text = "司机取消"
            22 -> tv_cancel_by.text = "平台取消"
        }

        tv_cost.run {
            text = "¥${order.cancelMoney.formatNumber()}"
        }

        tv_reason.run {
            text = order.reason
        }

        tv_detail.run {
            text = if (order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
        }

    }

    fun onSheetChange(type: Int) {

        val layoutParams = ll.layoutParams

        // Type 1 gives 96dp; otherwise 220dp, or 250dp when mark is non-empty, and 36dp is then
        // added, for 132, 256 or 286dp in all.
        var height: Int = when (type) {
            1 -> requireActivity().dip(96)
            else -> when (order.mark) {
                null -> requireActivity().dip(220)
                "" -> requireActivity().dip(220)
                else -> requireActivity().dip(250)
            }
        }

        height += requireActivity().dip(36)

        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = height
        }

        ll.layoutParams = layoutParams

    }
}
