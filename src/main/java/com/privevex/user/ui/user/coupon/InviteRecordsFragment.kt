/*
 * Shows one user's invite records as a paged list, fetching either the direct or the indirect
 * records depending on the integer "type" argument. Both loaders post the same body to different
 * endpoints and write into one shared list. The adapter is built around that same list, so each
 * response only mutates it and then notifies the adapter. The page counter is shared state:
 * refresh resets it to 1, load-more increments it, and each then calls loadRecords, which reads
 * the counter.
 */
package com.privevex.user.ui.user.coupon

import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.models.InviteRecord
import com.privevex.user.ui.user.adapters.InviteRecordAdapter
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.withArguments

class InviteRecordsFragment : RecyclerFragment() {
    /**
     * With no arguments, or no "type" key, this falls back to 0, which selects the direct records.
     */
    private val type by lazy { arguments?.getInt("type", 0) ?: 0 }

    override fun setAdapter(): InviteRecordAdapter {
        return recordAdapter
    }

    override fun onFirstVisibleToUser() {
        showDialog()
        loadRecords()
    }

    /**
     * One-based page number sent as "current", for example after two loadMore calls the request
     * carries "3".
     */
    private var page = 1
    private val inviteRecords = arrayListOf<InviteRecord>()

    /**
     * 类型为0时获取直接邀请记录，否则获取间接邀请记录
     */
    private fun loadRecords() {
        if (type == 0) {
            loadDirectRecords()
        } else {
            loadIndirectRecords()
        }
    }

    /**
     * 获取间接邀请记录
     */
    private fun loadIndirectRecords() {
        // Pages are requested 20 records at a time, keyed by the stored userId.
        ViewUtils.applySchedulers(ApiUrls.instance.apiService
                .post("more/shareIndirect",
                        mapOf("userId" to userId, "current" to page.toString(), "size" to "20").toRequestBody()))
                .subscribe(object : ResponseSubscriber<ArrayList<InviteRecord>?>(this) {
                    override fun shouldHandleError(): Boolean {
                        return true
                    }

                    override fun onSuccess(records: ArrayList<InviteRecord>?, msg: String?) {
                        // Only the first page replaces the list, so a refresh drops old rows and
                        // later pages append.
                        if (page == 1) {
                            inviteRecords.clear()
                        }
                        // An empty or null result on page 1 shows the no-records text, while an
                        // empty result on page 2 or later shows the no-more text instead.
                        if (records != null && records.isNotEmpty()) {
                            inviteRecords.addAll(records)
                        } else if (page == 1) {
                            getLoadMoreView().setLoadMoreText("暂无邀请记录")
                        } else {
                            getLoadMoreView().setLoadMoreText("没有更多了")
                        }
                        // The adapter wraps inviteRecords itself, so notifying it is enough to
                        // redraw.
                        recordAdapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * 获取直接邀请记录
     */
    private fun loadDirectRecords() {
        ViewUtils.applySchedulers(ApiUrls.instance.apiService
                .post("more/shareDirect",
                        mapOf("userId" to userId, "current" to page.toString(), "size" to "20").toRequestBody()))
                .subscribe(object : ResponseSubscriber<ArrayList<InviteRecord>?>(this) {
                    override fun shouldHandleError(): Boolean {
                        return true
                    }

                    override fun onSuccess(records: ArrayList<InviteRecord>?, msg: String?) {
                        if (page == 1) {
                            inviteRecords.clear()
                        }
                        if (records != null && records.isNotEmpty()) {
                            inviteRecords.addAll(records)
                        } else if (page == 1) {
                            getLoadMoreView().setLoadMoreText("暂无邀请记录")
                        } else {
                            getLoadMoreView().setLoadMoreText("没有更多了")
                        }
                        recordAdapter.notifyDataSetChanged()
                    }

                })
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        // The page is reset before loading so the response is treated as a first page and clears
        // the list.
        page = 1
        loadRecords()
    }

    override fun loadMore() {
        super.loadMore()
        // The page is incremented first, so the request asks for the next page.
        page++
        loadRecords()
    }


    private val recordAdapter by lazy {
        // The adapter receives the same list instance that the loaders fill.
        InviteRecordAdapter(inviteRecords, type)
    }
    private val userId by lazy {
        // Read once on first use from the default MMKV store.
        MMKV.defaultMMKV().decodeString("userId")
    }

    companion object Factory {
        fun newInstance(type: Int): InviteRecordsFragment {
            val fragment = InviteRecordsFragment()
            // The key must match the one the type property reads.
            fragment.withArguments(
                    "type" to type
            )
            return fragment
        }
    }
}
