/*
 * Renders withdrawal records by handing the list and the item_list_all_record row layout to
 * HFRecyclerAdapter, which calls onBind for each row; a row shows a status label, the creation
 * time and the requested amount.
 */
package com.privevex.user.ui.user.adapters

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.models.WithdrawRecord
import com.yqtravel.user.R

internal class WithdrawRecordAdapter(mData: ArrayList<WithdrawRecord>) :HFRecyclerAdapter<WithdrawRecord>(mData, R.layout.item_list_all_record){

    override fun onBind(holder: ViewHolder, position: Int, data: WithdrawRecord) {
        val tvType = holder.getView<TextView>(R.id.tv_type)
        // auditState 0 shows pending review, 1 withdrawn and 2 rejected, each with its own color;
        // any other value shows an unknown-status label and sets no color.
        when (data.auditState) {
            0 -> {
                tvType.text = "待审核"
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent))
            }
            1 -> {
                tvType.text = "已提现"
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.color_33))
            }
            2 -> {
                tvType.text = "已拒绝"
                tvType.setTextColor(ContextCompat.getColor(getContext(), R.color.red))
            }
            else -> tvType.text = "未知状态"
        }
        holder.setText(R.id.tv_time, data.createTime)
        // The amount is shown as the yuan sign followed by the result of ViewUtils.format.
        holder.setText(R.id.tv_price, "¥" + ViewUtils.format(data.applyMoney))
    }
}
