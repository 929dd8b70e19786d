/*
 * Binds call-history rows into item_list_call_history, showing each HistoryUser's name alone or
 * together with its phone, depending on its type.
 */
package com.privevex.user.ui.express_car.adapters

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.HistoryUser
import com.yqtravel.user.R
import org.jetbrains.anko.textColor

/**
 * 已通话记录
 */
class CallHistoryUserAdapter(mData: ArrayList<HistoryUser>) : HFRecyclerAdapter<HistoryUser>(mData, R.layout.item_list_call_history) {

    override fun onBind(holder: ViewHolder, position: Int, data: HistoryUser) {
        val tvName = holder.getView(R.id.tv_content) as TextView
        // Type 2 shows only the name, centered, in color_99. Any other type value shows "name
        // (phone)" with vertical centering in color_33. Both branches set gravity and color
        // because recycled views keep the previous row's settings.
        when (data.type) {
            2 -> {
                tvName.text = data.name
                tvName.gravity = Gravity.CENTER
                tvName.textColor = ContextCompat.getColor(context, R.color.color_99)
            }
            else -> {
                tvName.gravity = Gravity.CENTER_VERTICAL
                tvName.textColor = ContextCompat.getColor(context, R.color.color_33)
                tvName.text = data.name + " (" + data.phone + ")"
            }
        }
    }
}
