/*
 * Shows a two-tab message screen with a notice list and a chat list, and clears whichever tab is
 * showing once the user confirms. Tab titles come from a string array resource, which also sets
 * the page count, and onCreate wires the pager to the tab strip. Clearing notices posts a request
 * to the server with the stored userId and refreshes the notice fragment on success. Clearing
 * chats deletes every conversation through the chat SDK and refreshes the chat fragment right
 * away. Both refreshes find their fragment by scanning the fragment manager rather than holding a
 * reference to it.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.ViewUtils

import com.google.gson.JsonObject
import com.hyphenate.chat.EMClient
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.coupon.ChatMessageFragment
import com.privevex.user.ui.user.coupon.NoticeMessageFragment
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_message_center.*

import org.jetbrains.anko.support.v4.withArguments

/**
 * Description: 消息中心
 */
class MessageCenterActivity : BaseActivity() {

    /**
     * Read lazily from the default MMKV store under "userId". It may be null, in which case
     * clearMessages sends an empty string.
     */
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val titles: Array<String> by lazy { resources.getStringArray(R.array.message_tabs) }

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Page 0 is the notice list and any other page is the chat list. The currentItem
                // == 0 checks in the clear handler depend on this order.
                return if (position == 0) {
                    NoticeMessageFragment()
                } else {
                    ChatMessageFragment()
                }
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)

        // Keeping every page alive leaves both fragments attached, so the fragment scans in the
        // clear handlers can reach them even when their tab is off screen.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mTabLayout.setViewPager(mViewPager)
        mTabLayout.setIndicatorHeight(0f)
        mTabLayout.setTextSelectColor(ContextCompat.getColor(this, R.color.color_33))
        tv_back.setOnClickListener { onBackPressed() }
        tv_clear.setOnClickListener {
            // Captured at click time, so confirming acts on the tab that was shown when clear was
            // tapped, even if the user swipes before answering.
            val currentItem = mViewPager.currentItem
            val dialog = ConfirmDialog()
            val tips = if (currentItem == 0) {
                "您确定要清空所有公告消息吗？"
            } else {
                "您确定要清空所有聊天消息吗？"
            }
            // Passes the prompt text and a label for the dialog's left button as arguments.
            dialog.withArguments("msg" to tips, "left" to "点错，不删除")
            // result 1 means the user confirmed the clearing
            dialog.setCallback { result, _ ->
                if (result == 1) {
                    if (currentItem == 0) {
                        clearMessages()
                    } else {
                        // The chats live in the chat SDK: deleting its conversations clears them.
                        EMClient.getInstance().chatManager().allConversations.keys.forEach { EMClient.getInstance().chatManager().deleteConversation(it, true) }
                        supportFragmentManager.fragments.forEach {
                            if (it is ChatMessageFragment) {
                                it.refresh()
                            }
                        }
                    }
                }
            }
            dialog.show(supportFragmentManager, "clear")
        }

    }

    /** 清空所有消息 */
    private fun clearMessages() {
        showDialog()
        val flowable = ApiUrls.apiService.post("message/clear", mapOf(
                "userId" to userId.orEmpty()
        ).toRequestBody()
        )
        ViewUtils.applySchedulers(flowable)
                .subscribe(
                        object : RespSubscriber<JsonObject>(this) {
                            override fun onSuccess(resp: JsonObject?, msg: String?) {
                                Toast.makeText(this@MessageCenterActivity, "清除成功", Toast.LENGTH_SHORT).show()
                                supportFragmentManager.fragments.forEach {
                                    if (it is NoticeMessageFragment) {
                                        // The notice list reloads only after the server reports
                                        // success, so on failure it keeps showing its current
                                        // items.
                                        it.pullDownRefresh()
                                    }
                                }
                            }

                            override fun showToast(): Boolean {
                                return true
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                            }
                        }
                )
    }
}
