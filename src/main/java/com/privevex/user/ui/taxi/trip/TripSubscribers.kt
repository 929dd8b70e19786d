/*
 * Response handlers for the taxi trip screens. Each one's showToast returns its handleError flag,
 * which decides whether the base RespSubscriber shows failures. Two of them update
 * TripDriverInfoFragment and one acts for TripDetailFragment.
 */
package com.privevex.user.ui.taxi.trip

import android.widget.TextView
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.utils.getString
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.models.Order
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.parseCNTime
import com.yqtravel.user.R

/** The taxi order for the driver panel (tc/userOrder/getOrderInfo). */
class OrderInfoSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val fragment: TripDriverInfoFragment) :
    RespSubscriber<Order>(baseView) {
    override fun onSuccess(resp: Order?, msg: String?) {
        // A null order is ignored, so the panel keeps what it showed before.
        resp?.let { fragment.refreshOrderInfo(it) }
    }

    override fun showToast() = handleError
}

/** When the search for a driver began (tc/userOrder/getWaitTime), shown while waiting. */
class WaitTimeSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val fragment: TripDriverInfoFragment) :
    RespSubscriber<JsonObject>(baseView) {
    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A missing waitTime leaves the text untouched. The lookup through fragment.view yields
        // null once the fragment's view is gone, so a late answer changes nothing.
        val time = resp?.getString("waitTime").orEmpty()
        if (time.isNotEmpty()) fragment.view?.findViewById<TextView>(R.id.tv_last_time)?.text = time.parseCNTime()
    }

    override fun showToast() = handleError
}

/** The alarm reached the server (alarm/call): then the police are dialled. */
class AlarmCallSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val fragment: TripDetailFragment) :
    RespSubscriber<JsonObject>(baseView) {
    /**
     * The call only starts on a successful response, so a failed request dials nothing.
     */
    override fun onSuccess(resp: JsonObject?, msg: String?) = ViewUtils.callPhone(fragment, "110")

    override fun showToast() = handleError
}
