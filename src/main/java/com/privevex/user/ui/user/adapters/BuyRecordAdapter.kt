/*
 * Binds purchase record rows. The type line shows the purchase amount and adds the rebate only
 * when it is positive, and the price line shows their sum. A null amount counts as 0.0 both in the
 * check and in the sum.
 */
package com.privevex.user.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.models.Deduction
import com.yqtravel.user.R

class BuyRecordAdapter(mData: ArrayList<Deduction>) : HFRecyclerAdapter<Deduction>(mData, R.layout.item_list_all_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Deduction) {
        if ((data.returnMoney ?: 0.0) > 0) {
            val content =
                "购买¥" + ViewUtils.format(data.buyMoney, "##.##") + "，返利¥" + ViewUtils.format(data.returnMoney, "##.##")
            holder.setText(R.id.tv_type, content)
        } else {
            val content =
                "购买¥" + ViewUtils.format(data.buyMoney, "##.##")
            holder.setText(R.id.tv_type, content)
        }


        holder.setText(R.id.tv_time, data.createTime)
        holder.setText(
            R.id.tv_price,
            "+ ¥" + ViewUtils.format((data.buyMoney ?: 0.0) + (data.returnMoney ?: 0.0), "##.##")
        )
    }
}
