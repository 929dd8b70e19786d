/*
 * Shows a paged list of the user's taxi orders and opens an order's details when one is tapped.
 * When the fragment first becomes visible, it registers the item click listener and loads the
 * first page. Pull-down resets page to 1 and load-more increments it, and both then call
 * loadTrips. TripListSubscriber reads page to decide whether to replace or extend the shared trips
 * list. A tap fetches that order's full info, and OrderDetailSubscriber opens the detail screen
 * with request code 0; returning from that screen triggers a refresh.
 */
package com.privevex.user.ui.user.coupon

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.bindToView
import cn.kt.baselib.view.BaseView
import com.privevex.user.adapter.TripAdapter
import com.privevex.user.models.Order
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.taxi.TaxiOrderDetailActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.intentFor

class TaxiTripListFragment : RecyclerFragment() {

    /**
     * The adapter wraps this same trips instance, so the subscriber's clear and addAll calls
     * change what the adapter shows.
     */
    private val tripAdapter: TripAdapter by lazy {
        TripAdapter(trips)
    }

    private val trips: ArrayList<Order> = ArrayList()

    /**
     * This is read from the default MMKV store on first use only, so later changes to the stored
     * value are not picked up.
     */
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }

    /**
     * The page number starts at 1 and is sent as "current".
     */
    private var page = 1


    override fun setAdapter(): TripAdapter {
        return tripAdapter
    }

    override fun onFirstVisibleToUser() {
        tripAdapter.setOnItemClickListener { _, position ->
            getOrderDetail(trips[position])
        }

        showLoading()
        loadTrips()
    }

    private fun loadTrips() {
        // The page size is fixed, so for example page 3 sends current=3 with size=20.
        val params = mapOf(
            "userId" to userId,
            "current" to page.toString(),
            "size" to "20"
        )

        ApiUrls.instance
            .apiService
            .post("tc/userOrder/querList", params.toRequestBody())
            .bindToView()
            .subscribe(TripListSubscriber(true, this, this, this))
    }

    private fun getOrderDetail(order: Order) {
        showLoading(cancelable = false)
        ApiUrls.instance
            .apiService
            .post("tc/userOrder/getOrderInfo", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
            .bindToView()
            .subscribe(OrderDetailSubscriber(true, this, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Coming back from the order detail screen reloads the list
        if (requestCode == 0) {
            pullDownRefresh()
        }
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        // The page is reset before the request, so onSuccess sees page 1 and clears the old rows.
        page = 1
        loadTrips()
    }

    override fun loadMore() {
        super.loadMore()
        // The page advances before the request is sent, so onSuccess sees the page that was
        // requested.
        page += 1
        loadTrips()
    }

    class TripListSubscriber(private val handleError: Boolean,
                             private val view: BaseView,
                             baseView: BaseView,
                             private val fragment: TaxiTripListFragment): RespSubscriber<ArrayList<Order>>(baseView) {

        override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
            // Only the first page replaces the list; later pages append to it.
            if (fragment.page == 1) {
                fragment.trips.clear()
            }
            if (!resp.isNullOrEmpty()) {
                fragment.trips.addAll(resp)
            } else {
                // Empty first page means no trips at all, otherwise the end of the list was reached
                if (fragment.page == 1) {
                    fragment.getLoadMoreView().loadMoreText = "暂无行程"
                } else {
                    fragment.getLoadMoreView().loadMoreText = "没有更多了"
                }
            }

            // This runs on both empty and non-empty responses, so the load-more state is always
            // closed.
            fragment.tripAdapter.finishLoadMore()
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class OrderDetailSubscriber(private val handleError: Boolean,
                             private val view: BaseView,
                             baseView: BaseView,
                             private val fragment: TaxiTripListFragment): RespSubscriber<Order>(baseView) {

        override fun onSuccess(resp: Order?, msg: String?) {
            // A null body opens nothing.
            if (resp != null) {
                // Request code 0 matches the check in onActivityResult, so returning from the
                // detail screen reloads page 1.
                fragment.startActivityForResult(fragment.requireActivity().intentFor<TaxiOrderDetailActivity>("data" to resp), 0)
            }
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
