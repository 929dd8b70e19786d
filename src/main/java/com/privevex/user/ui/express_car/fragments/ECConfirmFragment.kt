/*
 * Extends the designated-driver confirm panel for express calls. It hides the folding text and
 * shows the car-type grid with rider-count and tip options, keeping callBody in step with each
 * choice. Tapping a type or changing the rider count goes through select, which sets the type's
 * ids and coupon, recomputes the fare with the parent's calMoney and repaints it. onCarTypes only
 * redraws the grid.
 */
package com.privevex.user.ui.express_car.fragments

import android.support.v7.widget.GridLayoutManager
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.privevex.user.models.CarType
import com.privevex.user.ui.common.dialog.SetRedPackageDialog
import com.privevex.user.ui.express_car.adapters.SelectCarTypeAdapter
import com.privevex.user.ui.express_car.dialogs.SelectPeopleCountDialog
import com.privevex.user.ui.replace_car.fragments.RCConfirmFragment
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_replace_car_confirm.*

/**
 * Confirm an express car call: the designated-driver confirm panel with the car types to pick
 * from, the number of riders and a tip, on the ec paths.
 */
open class ECConfirmFragment : RCConfirmFragment() {
    // The path prefix this panel posts under; TaxiConfirmFragment overrides it again with "tc".
    override val mode = "ec"
    // Built on the parent's carTypes list itself, so notifyDataSetChanged shows whatever the
    // parent loaded into it.
    private val adapter by lazy { SelectCarTypeAdapter(carTypes) }

    override fun initViews() {
        super.initViews()
        text_folder.hide()
        ll_ec_options.show()
        mRecyclerView.show()
        mRecyclerView.layoutManager = GridLayoutManager(context, 2)
        mRecyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, position -> select(carTypes[position]) }
        tv_people.setOnClickListener {
            SelectPeopleCountDialog().apply {
                setCallback { index, text ->
                    callBody.ridingNum = (index + 1).toString()
                    this@ECConfirmFragment.tv_people.text = text
                    adapter.setPeopleNum(index + 1)
                    carTypes.firstOrNull { it.isSelected }?.let { select(it) }
                }
            }.show(childFragmentManager, "spc")
        }
        tv_red_package.setOnClickListener {
            SetRedPackageDialog().apply {
                setCallback { _, money ->
                    callBody.redPackage = money ?: 0
                    this@ECConfirmFragment.tv_red_package.text =
                        if (callBody.redPackage > 0) getString(R.string.str_tip_format, callBody.redPackage) else getString(R.string.str_no_tip)
                }
            }.show(childFragmentManager, "srp")
        }
    }

    override fun onCarTypes() = adapter.notifyDataSetChanged()

    private fun select(type: CarType) {
        // Identity comparison, so only the tapped instance is marked even if another type equals
        // it by value.
        carTypes.forEach { it.isSelected = it === type }
        // Missing ids become empty strings and a missing coupon 0.0, so callBody never takes a
        // null from the type.
        callBody.serviceTypeId = type.id ?: ""
        callBody.couponId = type.couponId ?: ""
        callBody.couponMoney = type.couponMoney ?: 0.0
        calMoney()
        refreshMoneyUI(callBody.money, callBody.couponMoney, callBody.rainFee)
        adapter.notifyDataSetChanged()
    }
}
