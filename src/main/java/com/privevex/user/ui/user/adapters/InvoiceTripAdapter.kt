/*
 * Shows each InvoiceTrip as a row with the riding time and service name, the departure and
 * destination addresses, and the amount in yuan.
 */
package com.privevex.user.ui.user.adapters

import android.widget.TextView
import com.privevex.user.models.InvoiceTrip
import com.privevex.user.utils.parseCNTime
import com.yqtravel.user.R
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.utils.ViewUtils
import java.util.ArrayList

class InvoiceTripAdapter(mData: ArrayList<InvoiceTrip>) : HFRecyclerAdapter<InvoiceTrip>(mData, R.layout.item_list_choose_trip) {

    override fun onBind(holder: ViewHolder, position: Int, data: InvoiceTrip) {
        val tv_select = holder.getView<TextView>(R.id.tv_selected)

        // The time and the service name are joined with two spaces into one text view.
        holder.setText(R.id.tv_start_time, data.ridingTime.parseCNTime() + "  " + data.serviceName)//乘车时间和服务名称
        holder.setText(R.id.tv_start_address, data.depAddress)//出发地
        holder.setText(R.id.tv_end_address, data.destAddress)//目的地
        holder.setText(R.id.tv_price, ViewUtils.format(data.money) + "元")//金额

        // The selection marker in the shared item layout is hidden on every bind, so rows from
        // this adapter never show a selected state.
        ViewUtils.gone(tv_select)

    }
}
