/*
 * Fills each invoice row with its creation time in a Chinese date pattern, a paper or electronic
 * type label, the state text, a fixed service label and the invoice amount with the yuan unit.
 */
package com.privevex.user.ui.user.adapters

import com.privevex.user.models.Invoice
import com.yqtravel.user.R
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.ViewUtils
import java.util.ArrayList

/**
 * 个人中心 - 发票记录
 */
class InvoiceRecordAdapter(mData: ArrayList<Invoice>) : HFRecyclerAdapter<Invoice>(mData, R.layout.item_user_list_invoice_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: Invoice) {
        // A null createTime skips parsing and formatting, and setText then receives null for the
        // time.
        holder.setText(R.id.tv_time, data.createTime?.let { DateUtils.formatTime(DateUtils.parseTime(it), "yyyy年MM月dd日 HH:mm") })//时间
        holder.setText(R.id.tv_type, if (data.type == 1) "纸质发票" else "电子发票")   //发票类型：1：纸质发票; 其他：电子发票
        holder.setText(R.id.tv_state, data.stateStr)//状态名称
        holder.setText(R.id.tv_mode_type, "快车")//服务类型
        holder.setText(R.id.tv_money, ViewUtils.format(data.invoiceMoney) + "元")//发票金额
    }

}
