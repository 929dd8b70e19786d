/*
 * Binds each Order to one trip list row, filling the time, a status label whose text color depends
 * on the numeric state, a start line, both addresses and an optional remark. HFRecyclerAdapter
 * supplies the holder and the data, and onBind only reads the Order and writes views.
 */
package com.privevex.user.adapter

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.models.Order
import com.yqtravel.user.R

class TripAdapter(mData: ArrayList<Order>) : HFRecyclerAdapter<Order>(mData, R.layout.item_list_trip) {

    override fun onBind(holder: ViewHolder, position: Int, data: Order) {
        holder.setText(R.id.tv_time, data.createTime)
        val mStateTv = holder.bind<TextView>(R.id.tv_state)
        mStateTv.text = data.stateStr()
        // States 2 to 7 use colorAccent, 8 and 15 use color_rating, and 20 to 22 use color_b0b.
        // Any other value, such as 0, 1 or 10, falls to color_33. Every branch sets a color, so a
        // reused row never keeps an earlier one.
        when {
            data.state == 2 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            data.state == 3 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            data.state == 4 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            data.state == 5 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            data.state == 6 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            data.state == 7 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            data.state == 8 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_rating))
            data.state == 15 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_rating))
            // State 9 splits on isEvaluate. A value of 0 gives color_rating, and any other value,
            // such as 1, gives color_b0b.
            data.state == 9 -> {
                if (data.isEvaluate == 0) {
                    mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_rating))
                } else {
                    mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
                }

            }
            data.state == 20 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            data.state == 21 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            data.state == 22 -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_b0b))
            else -> mStateTv.setTextColor(ContextCompat.getColor(context, R.color.color_33))
        }

        // Joins parseTime() and serviceName with one space into a single text.
        holder.setText(R.id.tv_start_time, "${data.parseTime()} ${data.serviceName}")
        holder.setText(R.id.tv_start_address, data.depAddress)
        holder.setText(R.id.tv_end_address, data.destAddress)
        val mRemarkTv = holder.bind<TextView>(R.id.tv_remark)
        // A null or empty mark hides the remark. The show branch is needed so that a remark hidden
        // by an earlier bind becomes visible again.
        if (data.mark.isNullOrEmpty()) {
            ViewUtils.hide(mRemarkTv)
        } else {
            ViewUtils.show(mRemarkTv)
            mRemarkTv.text = data.mark
        }
    }

}
