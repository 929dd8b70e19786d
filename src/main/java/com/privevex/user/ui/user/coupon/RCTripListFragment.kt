/*
 * Shows a paged list of the user's orders and opens a detail screen for a tapped order. The user
 * id comes from MMKV, and the first load starts when the fragment first becomes visible. loadTrips
 * posts the current page, and TripListSubscriber writes the results back into the fragment's
 * shared trips list, replacing it on page 1 and appending on later pages. Tapping a row fetches
 * full order info and launches RCOrderDetailActivity with request code 0. Returning from that
 * screen refreshes the list from page 1.
 */
package com.privevex.user.ui.user.coupon

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.privevex.user.adapter.TripAdapter
import com.privevex.user.models.Order
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.replace_car.RCOrderDetailActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.intentFor

class RCTripListFragment : RecyclerFragment() {
    private val trips = ArrayList<Order>()
    override fun setAdapter() = tripAdapter
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    /**
     * Page numbers start at 1. pullDownRefresh resets this to 1 and loadMore increments it, which
     * lets the subscriber tell a fresh list from an appended page.
     */
    private var page = 1
    override fun onFirstVisibleToUser() {
        // The click position indexes trips directly, which matches the rows because the adapter is
        // built on this same list.
        tripAdapter.setOnItemClickListener { _, position ->
            getOrderDetail(trips[position])
        }
        showLoading()
        loadTrips()
    }

    private fun loadTrips() {
        // Page size is fixed at 20 and values are sent as strings; for example, after two loadMore
        // calls, current is "3".
        ApiUrls.apiService
                .post("od/userOrder/querList", mapOf("userId" to userId, "current" to page.toString(), "size" to "20").toRequestBody())
                .applySchedulers()
                .subscribe(TripListSubscriber(true, this, this, this))
    }

    private val tripAdapter: TripAdapter by lazy {
        TripAdapter(trips)
    }

    private fun getOrderDetail(order: Order) {
        showLoading(cancelable = false)
        // A null orderId is still posted, as an empty string.
        ApiUrls.apiService
                .post("od/userOrder/getOrderInfo", mapOf("orderId" to
                        (order.orderId ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(OrderDetailSubscriber(true, this, this, this))
    }

    class OrderDetailSubscriber(private val handleError: Boolean, private val baseView: BaseView, view: BaseView,
                                private val fragment: RCTripListFragment) : RespSubscriber<Order>(view) {
        override fun onSuccess(resp: Order?, msg: String?) {
            resp?.let {
                // Request code 0 is what onActivityResult checks to trigger the refresh.
                fragment.startActivityForResult(fragment.requireActivity().intentFor<RCOrderDetailActivity>("data" to it),0)
            }
        }

        /**
         * Both subscribers are created with true here, so errors are shown as toasts.
         */
        override fun showToast() = handleError
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class TripListSubscriber(private val handleError: Boolean, private val baseView: BaseView, view: BaseView,
                             private val fragment: RCTripListFragment)
        : RespSubscriber<ArrayList<Order>>(view) {
        override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
            fragment.apply {
                // Clearing happens before the empty check, so a refresh that returns nothing also
                // empties the list.
                if (page == 1)
                    trips.clear()
                if (resp == null || resp.isEmpty()) {
                    if (page == 1) {
                        loadMoreView.setLoadMoreText("暂无行程")
                    } else {
                        loadMoreView.setLoadMoreText("没有更多了")
                    }
                } else {
                    trips.addAll(resp)
                }
                tripAdapter.notifyDataSetChanged()
            }
        }

        override fun showToast() = handleError
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the list when returning from the order detail screen
        if(requestCode==0){
            pullDownRefresh()
        }
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        loadTrips()
    }

    override fun loadMore() {
        super.loadMore()
        // The page advances even if the request later fails or comes back empty.
        page++
        loadTrips()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
