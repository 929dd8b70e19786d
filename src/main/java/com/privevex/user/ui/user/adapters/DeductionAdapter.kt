/*
 * Binds each Deduction entry to one selectable text view showing its formatted buyMoney amount.
 * Tapping an unselected entry clears every selected flag in the shared data list, marks the tapped
 * entry, redraws the list and then reports the tap to itemClickListener.
 */
package com.privevex.user.ui.user.adapters

import android.widget.TextView
import com.privevex.user.models.Deduction
import com.yqtravel.user.R
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.utils.ViewUtils
import java.util.ArrayList

/**
 * 抵扣券列表
 */
class DeductionAdapter(mData: ArrayList<Deduction>) : HFRecyclerAdapter<Deduction>(mData, R.layout.item_grid_deduction) {

    override fun onBind(holder: ViewHolder, position: Int, data: Deduction) {
        val tv_content = holder.getView<TextView>(R.id.tv_content)
        tv_content.text = "¥" + ViewUtils.format(data.buyMoney)
        tv_content.isSelected = data.isSelected

        tv_content.setOnClickListener {
            // Tapping the entry that is already selected does nothing, so a selection cannot be
            // toggled off and the listener is not fired twice.
            if (!data.isSelected) {
                resetAll()
                data.isSelected = !data.isSelected
                // A full refresh is used because the entry that lost its selection can be any row.
                notifyDataSetChanged()
                itemClickListener?.onItemClick(it, position)
            }
        }
    }

    private fun resetAll() {
        mData.filter { it.isSelected }.forEach { it.isSelected = false }
    }
}
