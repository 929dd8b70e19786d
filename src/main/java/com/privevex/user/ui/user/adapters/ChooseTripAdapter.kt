/*
 * Binds trip orders in a choosable list. Each row shows the time with the service name, both
 * addresses and the paid amount, plus a selector whose state follows the order's isSelected flag
 * on every bind.
 */
package com.privevex.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.models.Order
import com.yqtravel.user.R

class ChooseTripAdapter(mData: ArrayList<Order>, private val showSelect: Boolean = true) : HFRecyclerAdapter<Order> (mData,R.layout.item_list_choose_trip){


    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        val tv_selected = holder.getView<TextView>(R.id.tv_selected)
        tv_selected.isSelected = data.isSelected
        holder.setText(R.id.tv_start_time,data.parseTime()+"  "+data.serviceName)
        holder.setText(R.id.tv_start_address,data.depAddress)
        holder.setText(R.id.tv_end_address,data.destAddress)
        holder.setText(R.id.tv_price, ViewUtils.format(data.payMoney)+"元")

        // With showSelect false the selector is made invisible, so it keeps its space in the row,
        // and its click listener is still attached below.
        if (showSelect){
            ViewUtils.visible(tv_selected)
        }else{
            ViewUtils.invisible(tv_selected)
        }
        // Only the selector forwards clicks here. It passes the view and the bound position to the
        // item-click listener, if one is set.
        tv_selected.setOnClickListener {
            listener?.onItemClick(it,position)
        }
    }

}
