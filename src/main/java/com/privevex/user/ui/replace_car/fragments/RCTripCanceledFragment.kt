/*
 * Shows the details of a canceled trip from the Order passed as the "data" argument: who canceled
 * it, both addresses, the cancel fee and the reason. The views are filled once, when the fragment
 * first becomes visible.
 */
package com.privevex.user.ui.replace_car.fragments

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.formatMoney
import com.privevex.user.models.Order
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_replace_trip_canceled.*

class RCTripCanceledFragment : BaseFragment() {

    // Lazy, so the cast runs on first use; if the argument is missing, casting null to Order
    // throws at that point.
    private val order by lazy {
        arguments?.getSerializable("data") as Order
    }

    override fun contentViewId() = R.layout.fragment_replace_trip_canceled

    override fun onFirstVisibleToUser() {
        // Only states 20, 21 and 22 set the label; any other state leaves the text the layout
        // gives it.
        when (order.state) {
            20 -> tv_cancel_by.text = "用户取消"
            21 -> tv_cancel_by.text = "司机取消"
            22 -> tv_cancel_by.text = "平台取消"
        }
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        tv_cost.text = "¥" + order.cancelMoney.formatMoney()
        tv_reason.text = order.reason
        // A null or empty mark shows a fixed placeholder text instead.
        order.reasonMark.apply {
            tv_detail.text = if (isNullOrEmpty()) "无" else this
        }
    }
}
