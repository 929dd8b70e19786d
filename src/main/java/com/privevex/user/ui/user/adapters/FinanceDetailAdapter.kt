/*
 * Renders each Record as a transaction row with its remark, a signed amount and a formatted
 * creation time. The record's type code decides the sign and colour: the listed codes show red
 * with a minus, and any other code shows color_45c with a plus. Only the first row gets an 8 dp
 * top margin.
 */
package com.privevex.user.ui.user.adapters

import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import android.widget.TextView
import com.privevex.user.models.Record
import com.yqtravel.user.R
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.ViewUtils
import java.util.ArrayList
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

/**
 * 个人中心 - 全部记录
 */
class FinanceDetailAdapter(mData: ArrayList<Record>) : HFRecyclerAdapter<Record>(mData, R.layout.item_list_all_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Record) {
        val layoutParams = holder.itemView.layoutParams
        // Both branches set the margin because row views are recycled, so a view first bound at
        // position 0 would otherwise keep the 8 dp gap at another position.
        if (layoutParams is  ViewGroup.MarginLayoutParams) {
            if (position == 0) {
                layoutParams.topMargin = context.dip(8)
            } else {
                layoutParams.topMargin = 0
            }
        }

        holder.setText(R.id.tv_type, data.remark)//交易类型
        val tv_price = holder.getView<TextView>(R.id.tv_price)
        //字体颜色：这些类型显示为红色支出，其余为收入
        when (data.type) {
            1, 4, 7, 11, 12, 21 -> {
                // Only the prefix and colour differ between the branches, and both format money
                // with the same pattern.
                tv_price.textColor = ContextCompat.getColor(context, R.color.red)
                tv_price.text = "-¥" + ViewUtils.format(data.money, "##.##")
            }
            else -> {
                tv_price.textColor = ContextCompat.getColor(context, R.color.color_45c)
                tv_price.text = "+¥" + ViewUtils.format(data.money, "##.##")
            }
        }

        holder.setText(R.id.tv_time, DateUtils.formatTime(DateUtils.parseTime(data.createTime)))//时间
    }
}
