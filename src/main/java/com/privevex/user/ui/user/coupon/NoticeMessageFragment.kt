/*
 * Shows the user's notice messages in a pull-to-refresh list, fetched from "message/list" when the
 * fragment first becomes visible and again on every refresh or load-more. Tapping an item posts to
 * "message/read". On success the item is marked read locally, and a notice page opens when
 * isMessage is 0. The adapter shares mNoticeMsgs, so each change is followed by
 * notifyDataSetChanged.
 */
package com.privevex.user.ui.user.coupon

import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.google.gson.JsonObject
import com.privevex.user.models.NoticeMsg
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.adapters.NoticeMsgAdapter
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import org.jetbrains.anko.startActivity

class NoticeMessageFragment : RecyclerFragment() {
    /**
     * Read from the default MMKV store on first use, then reused for both requests.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    /**
     * Mutated in place, never reassigned, so the adapter keeps seeing the same list.
     */
    private val mNoticeMsgs: ArrayList<NoticeMsg> = arrayListOf()
    private val noticeMsgAdapter: NoticeMsgAdapter by lazy {
        NoticeMsgAdapter(mNoticeMsgs)
    }

    override fun setAdapter(): NoticeMsgAdapter {
        return noticeMsgAdapter
    }
    override fun getMode(): SwipeRefreshRecyclerLayout.Mode {
        return SwipeRefreshRecyclerLayout.Mode.Top
    }
    override fun onFirstVisibleToUser() {
        setEmptyView("您当前没有公告消息", imgRes = R.mipmap.empty_msg)
        // The position indexes mNoticeMsgs directly, which relies on the adapter showing exactly
        // this list.
        noticeMsgAdapter.setOnItemClickListener { _, position ->
            changeMsgState(mNoticeMsgs[position])
        }
        showDialog()
        getData()
    }

    private fun getData() {
        val flowable = ApiUrls.apiService.post(
            "message/list",
            mapOf("userId" to userId).toRequestBody()
        )
        applySchedulers(flowable)
            .subscribe(object : RespSubscriber<ArrayList<NoticeMsg>>(this) {
                override fun showToast() = true

                override fun onSuccess(data: ArrayList<NoticeMsg>?, msg: String?) {
                    // Each fetch replaces the whole list, and a null or empty response leaves it
                    // empty.
                    mNoticeMsgs.clear()
                    if (!data.isNullOrEmpty()) {
                        mNoticeMsgs.addAll(data)
                    }
                    noticeMsgAdapter.notifyDataSetChanged()
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    super.onError(errorCode, errorMsg)
                }
            })
    }

    private fun changeMsgState(msg: NoticeMsg) {
        showDialog()
        // A missing id is sent as an empty string, and the page URL is then noticeUrl alone.
        val noticeId = msg.id ?: ""
        val flowable = ApiUrls.apiService.post(
            "message/read",
            mapOf("id" to noticeId, "userId" to userId).toRequestBody()
        )
        applySchedulers(flowable)
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast() = true
                override fun onSuccess(data: JsonObject?, message: String?) {
                    // Both read flags are set locally, so the item redraws as read without a
                    // refetch.
                    msg.messageIsRead = 1
                    msg.noticeIsRead = 1
                    noticeMsgAdapter.notifyDataSetChanged()
                    // A null isMessage stops after the redraw. For example, 0 with id "42" opens
                    // noticeUrl + "42".
                    val isMessage = msg.isMessage ?: return
                    if (isMessage == 0) {
                        requireActivity().startActivity<WebViewActivity>(
                            "url" to (ApiUrls.noticeUrl + noticeId),
                            "title" to "公告详情"
                        )
                    }
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    super.onError(errorCode, errorMsg)
                }
            })
    }

    /**
     * Clears the list locally only, with no request, until the next fetch refills it.
     */
    fun onClear() {
        mNoticeMsgs.clear()
        noticeMsgAdapter.notifyDataSetChanged()
    }

    override fun loadMore() {
        super.loadMore()
        // Sends the same request as a refresh with no page argument, so it reloads the full list.
        getData()
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        getData()
    }

}
