/*
 * Fills a pull-to-refresh list from the chat client's local conversations and opens ChatActivity
 * for the tapped one. refresh reads all conversations synchronously, sorts the kept ones and stops
 * the refresh indicator. It first runs when the fragment first becomes visible.
 */
package com.privevex.user.ui.user.coupon

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.privevex.user.ui.ChatActivity
import com.privevex.user.ui.user.adapters.ConversationAdapter
import com.yqtravel.user.R
import org.jetbrains.anko.support.v4.startActivity

/**
 * 消息中心 - 聊天消息: the chat conversations (with the drivers), the latest message first.
 */
class ChatMessageFragment : RecyclerFragment() {
    private val conversations = ArrayList<EMConversation>()
    private val conversationAdapter by lazy { ConversationAdapter(conversations) }

    override fun setAdapter(): ConversationAdapter = conversationAdapter

    override fun getMode(): SwipeRefreshRecyclerLayout.Mode = SwipeRefreshRecyclerLayout.Mode.Top

    override fun onFirstVisibleToUser() {
        // The empty view and click listener are set here, on first visibility, before the first
        // load.
        setEmptyView("您当前没有聊天消息", imgRes = R.mipmap.empty_msg)
        conversationAdapter.setOnItemClickListener { _, position ->
            startActivity<ChatActivity>("id" to conversations[position].conversationId(), "type" to 0)
        }
        refresh()
    }

    /** Reloads the conversations that hold messages. */
    override fun refresh() {
        val all = EMClient.getInstance().chatManager().allConversations.values
        conversations.clear()
        // The filter runs before the sort reads each conversation's lastMessage.
        conversations.addAll(all.filter { it.allMsgCount > 0 }.sortedByDescending { it.lastMessage.msgTime })
        conversationAdapter.notifyDataSetChanged()
        // The load is synchronous, so the pull indicator can be stopped right away.
        recyclerLayout.setRefreshing(false)
    }
}
