/*
 * Shows a cancelled taxi order passed in under the "data" argument: who cancelled it, the cancel
 * fee, the reason and its remark. Fields are filled once when the fragment first becomes visible,
 * and updateLayoutMargin shifts the content block to suit the bottom sheet's state.
 */
package com.privevex.user.ui.taxi.trip

import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.toStringEx
import com.privevex.user.models.Order
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_tc_trip_canceled.*
import org.jetbrains.anko.dip

class TripCanceledFragment:BaseFragment(){

    private val order:Order by lazy {
        // Cast without a null check, so a missing or non-Order "data" argument fails on first use.
        arguments?.getSerializable("data") as Order
    }

    override fun contentViewId(): Int = R.layout.fragment_tc_trip_canceled

    override fun onFirstVisibleToUser() {
        // States other than 20, 21 and 22 leave the label with its layout text.
        when(order.state){
            20->tv_cancel_by.text = "用户取消"
            21->tv_cancel_by.text = "司机取消"
            22->tv_cancel_by.text = "平台取消"
        }

        tv_cost.text = "¥${order.cancelMoney.toStringEx()}"

        tv_reason.text = order.reason

        tv_detail.text = if(order.reasonMark.isNullOrEmpty()) "无" else order.reasonMark
    }

    fun updateLayoutMargin(sheetState:Int) {
        val params = ll.layoutParams
        // sheetState 1 gives 96dp; any other value gives 220dp, or 250dp when mark is set. 36dp
        // is always added, e.g. 96 + 36 = 132dp.
        val topMargin = when (sheetState) {
            1 -> requireActivity().dip(96)
            else -> if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        } + requireActivity().dip(36)
        if (params is ViewGroup.MarginLayoutParams) {
            params.topMargin = topMargin
        }
        ll.layoutParams = params
    }
}
