/*
 * Shows a paged list of the user's orders and opens a detail screen for a tapped order.
 * setupAndLoad wires the item click and starts the first fetch. refresh and loadMore set the
 * shared page counter before loadTrips posts it, along with the userId read from MMKV.
 * TripListSubscriber writes results into the fragment's trips list, which the adapter also holds,
 * so clearing or appending and then notifying updates the view. A tap fetches full order info, and
 * OrderDetailSubscriber launches the detail activity with request code 0; returning from it
 * refreshes the list back to page one.
 */
package com.privevex.user.ui.user.coupon

import android.content.Intent
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.privevex.user.adapter.TripAdapter
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.models.Order
import com.privevex.user.ui.express_car.OrderDetailActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.intentFor

class TripListFragment : RecyclerFragment() {
    /**
     * The adapter holds this same list instance, so it must be changed in place, never replaced.
     */
    private val trips = ArrayList<Order>()

    private val tripAdapter by lazy { TripAdapter(trips) }
    override fun getRecyclerAdapter(): TripAdapter = tripAdapter
    /**
     * Read once, on first use; later changes to the stored value are not seen by this fragment.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private var page = 1

    override fun setupAndLoad() {
        // The position indexes trips directly, which relies on the adapter showing trips in the
        // same order.
        tripAdapter.setOnItemClickListener { _, position -> loadOrderDetail(trips[position]) }
        showDialog()
        loadTrips()
    }

    private fun loadTrips() {
        // Page size is fixed at 20 and page counts from 1, so the first loadMore after the initial
        // load sends current "2".
        val body = mapOf(
            "userId" to userId,
            "current" to "$page",
            "size" to "20"
        )
        ApiUrls.instance.apiService.post("ec/userOrder/querList", body.toRequestBody())
            .applySchedulers()
            .subscribe(TripListSubscriber(true, this, this, this))
    }

    private fun loadOrderDetail(order: Order) {
        showDialog(cancelable = false)
        val body = mapOf("orderId" to (order.orderId ?: ""))
        ApiUrls.instance.apiService.post("ec/userOrder/getOrderInfo", body.toRequestBody())
            .applySchedulers().subscribe(OrderDetailSubscriber(true, this, this, this))
    }

    class TripListSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView,
        baseView: BaseView,
        private val fragment: TripListFragment
    ) : ResponseSubscriber<ArrayList<Order>>(baseView) {
        override fun shouldHandleError() = handleErrors
        override fun onSuccess(resp: ArrayList<Order>?, msg: String?) {
            // Clearing only on page one lets a refresh replace the list while later pages append
            // to it.
            if (fragment.page == 1) fragment.trips.clear()
            // On page one an empty result means there are no orders at all; on later pages it
            // marks the end of the list, so each case sets its own text.
            if (resp.isNullOrEmpty()) {
                if (fragment.page == 1)
                    fragment.loadMoreView.setLoadMoreText("暂无行程")
                else
                    fragment.loadMoreView.setLoadMoreText("没有更多了")
            } else
                fragment.trips.addAll(resp)
            fragment.tripAdapter.notifyDataSetChanged()
        }

        override fun showError(code: Int, msg: String) {
            super.showError(code, msg)
        }
    }

    class OrderDetailSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView,
        baseView: BaseView,
        private val fragment: TripListFragment
    ) : ResponseSubscriber<Order>(baseView) {

        override fun shouldHandleError() = handleErrors
        override fun onSuccess(resp: Order?, msg: String?) {
            // A null response opens nothing.
            val order = resp ?: return
            fragment.startActivityForResult(
                fragment.requireActivity().intentFor<OrderDetailActivity>("data" to order),
                0
            )
        }

        override fun showError(code: Int, msg: String) {
            super.showError(code, msg)
        }
    }

    override fun refresh() {
        super.refresh()
        // Reset before loading so that TripListSubscriber clears the old items.
        page = 1
        loadTrips()
    }

    override fun loadMore() {
        super.loadMore()
        page++
        loadTrips()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the list after returning from the order detail screen
        if (requestCode == 0) {
            refresh()
        }
    }
}
