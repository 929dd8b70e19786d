/*
 * Lists InviteRecord rows with the nickname plus formatted phone, the time and the amount, and
 * gives only the first row an 8 dp top margin. The constructor's type flag is fixed for the
 * adapter. With type 1 each row shows which parentUser made the invite, and with any other value
 * that line is blank.
 */
package com.privevex.user.ui.user.adapters

import android.view.ViewGroup
import android.widget.TextView
import com.privevex.user.models.InviteRecord
import com.yqtravel.user.R
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.ViewUtils
import java.util.ArrayList
import org.jetbrains.anko.dip

/**
 * 个人中心 - 邀请记录
 */
class InviteRecordAdapter(mData: ArrayList<InviteRecord>, val type: Int = 0) : HFRecyclerAdapter<InviteRecord>(mData, R.layout.item_user_list_invite_record) {

    override fun onBind(holder: ViewHolder, position: Int, data: InviteRecord) {
        val layoutParams = holder.itemView.layoutParams
        if (layoutParams is  ViewGroup.MarginLayoutParams) {
            if (position == 0) {
                layoutParams.topMargin = context.dip(8)
            } else {
                layoutParams.topMargin = 0
            }
        }

        holder.setText(R.id.tv_name, data.nickName + " " + ViewUtils.formatPhone(data.phone))//手机号码
        holder.setText(R.id.tv_time, data.time)//时间
        holder.setText(R.id.tv_money, "¥" + ViewUtils.format(data.money))//返钱
        val tv_type = holder.getView<TextView>(R.id.tv_type)
        if (type == 1) {
            val text = "通过" + data.parentUser + "邀请"
            // The colour span runs from index 2 to length minus 2, which covers only the
            // parentUser part between the two-character prefix and suffix. For example, a
            // parentUser of "Ann" gives a text of length 7, so indices 2 to 5 are coloured.
            tv_type.text = SpanBuilder(text).color(context, 2, text.length - 2, R.color.color_33).build()
        } else {
            tv_type.text = ""
        }
    }
}
