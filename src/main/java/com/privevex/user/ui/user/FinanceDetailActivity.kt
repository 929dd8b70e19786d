/*
 * Shows the user's wallet records as a paged, pull-to-refresh list that can be filtered by record
 * type and a start and end time. A FilterDialog callback stores the chosen type index and bounds
 * and reloads from page 1. getData turns this state into a wallet/walletDetail request.
 * FinanceDetailSubscriber writes the results back into the shared mRecords list and refreshes the
 * adapter. The page, type, start and end fields are shared between the request code and the
 * subscriber, so they must be set before getData runs.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.mvp.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.privevex.user.models.Record
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.adapters.FinanceDetailAdapter
import com.privevex.user.ui.user.dialogs.FilterDialog
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_finance_detail.*

class FinanceDetailActivity : BaseActivity(),
    SwipeRefreshRecyclerLayout.OnRefreshListener {

    // type is the dialog index that getData maps to an API code; page is the 1-based page to
    // request; an empty start or end means that bound is left out of the request.
    private var type = 0
    private var page = 1
    private var start = ""
    private var end = ""
    private val mRecords = ArrayList<Record>()
    // The adapter holds the same mRecords list that the subscriber edits, so notifyDataSetChanged
    // is enough to show new rows.
    private val mAdapter: FinanceDetailAdapter by lazy { FinanceDetailAdapter(mRecords) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_finance_detail)

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(mAdapter)

        tv_left.setOnClickListener { onBackPressed() }
        tv_title.text = "账户明细"
        tv_right.setOnClickListener {
            val dialog = FilterDialog()
            dialog.setCallback { index, data ->
                type = index
                if (data != null) {
                    // data holds "start,end"
                    val times = data.split(",")
                    // For data "A,B", start becomes "A" and end becomes "B".
                    start = times[0]
                    end = times[1]

                    // The dialog's 不限 entry means no limit, so it becomes an empty bound and is
                    // left out of the request.
                    if (start == "不限") {
                        start = ""
                    }
                    if (end == "不限") {
                        end = ""
                    }
                    showLoading()
                    onRefresh()
                }
            }
            dialog.show(supportFragmentManager, "sttd")
        }
        showLoading()
        getData()
    }

    private fun getData() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Example: index 4 sends type "11"; index 0 or any index outside 0..4 sends "-1".
        val typeCode = when(type) {
            0 -> "-1"
            1 -> "2"
            2 -> "3"
            3 -> "4"
            4 -> "11"
            else -> "-1"
        }
        // Each request asks for 20 records of the page given by "current".
        val params = mutableMapOf(
            "userId" to userId,
            "type" to typeCode,
            "size" to "20",
            "current" to page.toString()
        )
        if (start != "") {
            params["beginTime"] = start
        }
        if (end != "") {
            params["endTime"] = end
        }

        ApiUrls.apiService.post(
            "wallet/walletDetail",
            params.toRequestBody()
        ).applySchedulers()
            .subscribe(FinanceDetailSubscriber(true, this, this, this))
    }

    // Resetting page to 1 makes the subscriber clear the old records before adding the new ones.
    override fun onRefresh() {
        page = 1
        getData()
    }

    // The page counter goes up before the request, and it is not rolled back if that page comes
    // back empty or fails.
    override fun onLoadMore() {
        page++
        getData()
    }

    // Stops the refresh indicator once a request finishes.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }

    private class FinanceDetailSubscriber : RespSubscriber<ArrayList<Record>> {

        private var handleError: Boolean = false
        private var baseView: BaseView? = null
        private val activity: FinanceDetailActivity

        constructor(handleError: Boolean, baseView: BaseView?, view: BaseView?, activity: FinanceDetailActivity) : super(view) {
            this.handleError = handleError
            this.baseView = baseView
            this.activity = activity
        }

        override fun showToast(): Boolean {
            return handleError
        }

        /**
         * activity.page is read when the response arrives, so page 1 replaces the list and later
         * pages are added to it.
         */
        override fun onSuccess(resp: ArrayList<Record>?, msg: String?) {
            if (activity.page == 1) {
                activity.mRecords.clear()
            }
            if (!resp.isNullOrEmpty()) {
                activity.mRecords.addAll(resp)
            } else if (activity.page == 1) {
                activity.mSwipeRefreshLayout.setLoadMoreText("暂无明细")
            } else {
                activity.mSwipeRefreshLayout.setLoadMoreText("没有更多了")
            }

            activity.mAdapter.notifyDataSetChanged()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
