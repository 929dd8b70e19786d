/*
 * Lists the user's purchase records from expenseMoney/list in a pull-to-refresh list. Refresh is
 * top only, so pulling down calls load again and load-more does nothing. The first load shows the
 * loading view, and later ones use the pull indicator. Each answer replaces the whole list, and
 * onRequestFinish stops the refresh spinner.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.Deduction
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.adapters.BuyRecordAdapter
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_buy_records.*

/** The ride credit bought (paid purchases), newest first; pull down to reload. */
class BuyRecordsActivity : TitleActivity() {
    // The adapter holds this same list, so load changes it in place and never reassigns it.
    private val records = ArrayList<Deduction>()
    private val adapter by lazy { BuyRecordAdapter(records) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_records)
        title = "购买记录"
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setAdapter(adapter)
        mSwipeRefreshLayout.setEmptyView("暂无购买记录")
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() = load()
            override fun onLoadMore() {}
        })
        showLoading()
        load()
    }

    private fun load() {
        ApiUrls.apiService.post("expenseMoney/list", mapOf("userId" to MMKV.defaultMMKV().decodeString("userId")).toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<ArrayList<Deduction>>(this) {
                override fun onSuccess(resp: ArrayList<Deduction>?, msg: String?) {
                    records.clear()
                    // A null response leaves the list empty rather than keeping old rows.
                    records.addAll(resp ?: emptyList())
                    adapter.notifyDataSetChanged()
                }
            })
    }

    // Stops the pull indicator once the base class reports the request finished; otherwise a
    // pull-down would keep spinning.
    override fun onRequestFinish() {
        super.onRequestFinish()
        mSwipeRefreshLayout.setRefreshing(false)
    }
}
