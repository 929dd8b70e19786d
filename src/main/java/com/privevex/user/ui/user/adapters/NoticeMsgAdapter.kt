/*
 * Binds NoticeMsg items that are either system messages (isMessage == 1) or platform notices,
 * setting a type label, title, display time and unread dot. Each kind checks its own read flag.
 * Only notices show a cover image, loaded from an absolute http address or from ApiUrls.baseUrl
 * joined with a relative path.
 */
package com.privevex.user.ui.user.adapters

import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.NoticeMsg
import com.yqtravel.user.R
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.ViewUtils
import java.util.ArrayList

/**
 * 个人中心 - 消息中心
 */
class NoticeMsgAdapter(mData: ArrayList<NoticeMsg>) : HFRecyclerAdapter<NoticeMsg>(mData, R.layout.item_list_notice_msg) {

    override fun onBind(holder: ViewHolder, position: Int, data: NoticeMsg) {

        val view = holder.getView<View>(R.id.tv_msg_state)
        // The dot is hidden only when the read flag matching the kind equals 1: messageIsRead for
        // messages and noticeIsRead for all others. For example, a notice with messageIsRead 1 and
        // noticeIsRead 0 still shows the dot.
        if (data.messageIsRead == 1 && data.isMessage == 1) {
            ViewUtils.gone(view)
        } else if (data.noticeIsRead == 1 && data.isMessage != 1) {
            ViewUtils.gone(view)
        } else {
            ViewUtils.visible(view)
        }

        holder.setText(R.id.tv_msg_type, if (data.isMessage == 1) "系统消息" else "平台公告")//消息类型
        holder.setText(R.id.tv_content, data.title)//消息内容
        holder.setText(R.id.tv_time, DateUtils.formatDisplayTime(data.createTime))//创建时间
        val imageView = holder.getView<SimpleDraweeView>(R.id.imageView)//封面图片
        if (data.isMessage == 1) {
            ViewUtils.gone(imageView)
        } else {
            // Visibility is restored explicitly because a recycled view may have hidden the image
            // while it showed a message row.
            ViewUtils.visible(imageView)//恢复
            imageView.setImageURI(
                    //网络图片
                    if (data.coverPlan != null && data.coverPlan!!.startsWith("http"))
                        data.coverPlan
                    //相对路径，拼接服务器地址
                    else
                        ApiUrls.baseUrl + data.coverPlan)
        }

    }
}
