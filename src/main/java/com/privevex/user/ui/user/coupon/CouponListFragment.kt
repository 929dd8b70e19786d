/*
 * Shows a paged coupon list for the stored user, filtered by the "type" argument, and lets rows be
 * deleted. The first-visible callback wires the delete click, then loads page 1. Pull-down sets
 * page back to 1 and load-more advances it, and each then posts to coupon/list. Every response
 * writes into mCoupons, the one list the adapter reads, and that list is cleared only when a
 * page-1 result arrives.
 */
package com.privevex.user.ui.user.coupon

import android.widget.Toast
import cn.kt.baselib.fragment.RecyclerFragment
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.widget.SwipeItemLayout
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.models.Coupon
import com.privevex.user.ui.user.adapters.CouponAdapter
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import org.jetbrains.anko.support.v4.withArguments

class CouponListFragment : RecyclerFragment() {

    /**
     * Read from MMKV once, on first use, with an empty string when nothing is stored.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId", "") }
    private val mCoupons = ArrayList<Coupon>()
    private val couponAdapter by lazy { CouponAdapter(mCoupons) }
    /**
     * Falls back to 0 when arguments are absent. The same value is sent as "state" in each list
     * request.
     */
    private val type by lazy { arguments?.getInt("type", 0) ?: 0 }
    private var page = 1

    companion object {
        fun newInstance(type: Int): CouponListFragment {
            return CouponListFragment().apply { withArguments("type" to type) }
        }
    }

    override fun onFirstVisibleToUser() {
        // Swipe handling is attached only for nonzero types.
        if (type != 0) {
            recyclerLayout.mRecyclerView.addOnItemTouchListener(SwipeItemLayout.OnSwipeItemTouchListener(context))
        }
        couponAdapter.setItemListener { view, position ->
            val coupon = mCoupons[position]
            if (view?.id == R.id.tv_delete) {
                deleteCoupon(coupon)
            }
        }
        showDialog()
        loadCoupons()
    }

    override fun createAdapter(): CouponAdapter = couponAdapter

    private fun loadCoupons() {
        // Each request asks for 20 items of the current page.
        val body = mapOf(
            "userId" to userId,
            "state" to type.toString(),
            "current" to page.toString(),
            "size" to "20"
        ).toRequestBody()
        
        ApiUrls.apiService.post("coupon/list", body)
            .applySchedulers()
            .subscribe(object : ResponseSubscriber<ArrayList<Coupon>>(this) {
                override fun shouldHandleError(): Boolean {
                    return true
                }

                override fun showError(code: Int, msg: String) {
                    super.showError(code, msg)
                }

                override fun onSuccess(data: ArrayList<Coupon>?, msg: String?) {
                    // Clearing on arrival rather than at request time keeps the old rows visible
                    // while a refresh is in flight.
                    if (page == 1) {
                        mCoupons.clear()
                    }
                    if (data.isNullOrEmpty()) {
                        // An empty first page and an empty later page set different load-more
                        // texts.
                        if (page == 1) {
                            recyclerLayout.setLoadMoreText("暂无优惠券")
                        } else {
                            recyclerLayout.setLoadMoreText("没有更多了")
                        }
                    } else {
                        mCoupons.addAll(data)
                    }
                    couponAdapter.notifyDataSetChanged()
                }
            })
    }

    private fun deleteCoupon(coupon: Coupon) {
        showDialog()
        // A null id is sent as an empty string.
        val body = mapOf("id" to (coupon.id ?: "")).toRequestBody()
        ApiUrls.apiService.post("coupon/delete", body)
            .applySchedulers()
            .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                override fun shouldHandleError(): Boolean {
                    return true
                }

                override fun showError(code: Int, msg: String) {
                    super.showError(code, msg)
                }

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    Toast.makeText(requireActivity(), "删除成功", Toast.LENGTH_SHORT).show()
                    // Removes the first entry equal to this coupon, not the tapped position, so
                    // rows that moved since the tap do not matter.
                    mCoupons.remove(coupon)
                    couponAdapter.notifyDataSetChanged()
                }
            })
    }

    override fun pullDownRefresh() {
        super.pullDownRefresh()
        page = 1
        loadCoupons()
    }

    override fun loadMore() {
        super.loadMore()
        page++
        loadCoupons()
    }

}
