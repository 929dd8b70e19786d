/*
 * Binds chat conversations. Name and avatar come from EaseUserUtils using the conversation id, and
 * an unread badge shows only for a positive count. When the conversation holds messages, the last
 * one supplies the preview text and the time.
 */
package com.privevex.user.ui.user.adapters

import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.ViewUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.hyphenate.chat.EMConversation
import com.hyphenate.easeui.utils.EaseCommonUtils
import com.hyphenate.easeui.utils.EaseSmileUtils
import com.hyphenate.easeui.utils.EaseUserUtils
import com.yqtravel.user.R

class ConversationAdapter(mData: ArrayList<EMConversation>) : HFRecyclerAdapter<EMConversation>(mData,R.layout.item_list_conversation) {

    override fun onBind(holder: ViewHolder, position: Int, data: EMConversation) {

        val head = holder.getView<SimpleDraweeView>(R.id.headView)
        val tv_name = holder.getView<TextView>(R.id.tv_name)
        // Both views are filled from the conversation id alone, so every row with the same id gets
        // the same name and avatar.
        EaseUserUtils.setUserInfo(data.conversationId(),tv_name, head)

        val tv_unRead = holder.getView<TextView>(R.id.tv_unRead)
        if (data.unreadMsgCount > 0){
            tv_unRead.text = data.unreadMsgCount.toString()
            ViewUtils.visible(tv_unRead)
        }else{
            // Gone rather than invisible, so a badge from a recycled row does not keep its space
            // when nothing is unread.
            ViewUtils.gone(tv_unRead)
        }
        // lastMessage is read only when the conversation holds messages. With none, tv_content and
        // tv_time are cleared, as a recycled row may show another conversation's.
        if (data.allMsgCount != 0) {
            val lastMessage = data.lastMessage
            // getSmiledText returns spanned text built from the message digest, which is why the
            // buffer type is SPANNABLE.
            holder.setText(R.id.tv_content, EaseSmileUtils.getSmiledText(context, EaseCommonUtils.getMessageDigest(lastMessage, context)), TextView.BufferType.SPANNABLE)
            // Only hours and minutes are shown, with no date, on whatever day the message was
            // sent.
            holder.setText(R.id.tv_time, DateUtils.format(lastMessage.msgTime,"HH:mm"))
        } else {
            holder.setText(R.id.tv_content, "")
            holder.setText(R.id.tv_time, "")
        }
    }
}
