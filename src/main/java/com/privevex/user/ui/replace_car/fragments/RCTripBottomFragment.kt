/*
 * Drives the bottom panel of a ride order by turning the order's numeric state into one line of
 * status text, which changeContent hands to a MainFragment parent. The order comes either from a
 * Serializable argument or from a server fetch by id. refreshStateUI then picks the text for the
 * state, starts at most one one-second Handler ticker (what 0, 1 or 2) and fires server queries
 * whose subscribers write back into this fragment's fields. Trip events from the application move
 * mOrder.state forward and call refreshStateUI again, while a socket reconnect refetches the whole
 * order. Tickers are cleared on every refresh and on teardown, and the listeners added in
 * onFirstVisibleToUser are removed in onDestroy.
 */
package com.privevex.user.ui.replace_car.fragments

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.bindLifecycle
import cn.kt.baselib.utils.formatDate
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.getDouble
import cn.kt.baselib.utils.getString
import cn.kt.baselib.utils.io
import cn.kt.baselib.utils.ioMain
import cn.kt.baselib.utils.main
import cn.kt.baselib.utils.parseDate
import cn.kt.baselib.view.BaseView
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import cn.zmyf.netty.State
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.core.LatLonPoint
import com.google.gson.JsonObject
import com.privevex.user.api.ApiException
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.application.CApplication
import com.privevex.user.fragments.MainFragment
import com.privevex.user.models.Order
import com.privevex.user.ui.common.listener.DriverLocationListener
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.utils.parseCNTime
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subscribers.DisposableSubscriber
import org.json.JSONObject
import java.util.Calendar

/**
 * The fragment is its own Handler.Callback, so every tick lands in handleMessage below and can
 * read and write the shared text fields directly.
 */
class RCTripBottomFragment : BaseFragment(), Handler.Callback, OnConnectListener, DriverLocationListener,
    TripListener {
    /**
     * The handler is built lazily, on first use by refreshStateUI or teardown, and is bound to the
     * looper of the thread that makes that first call.
     */
    private val handler: Handler by lazy { Handler(this) }
    /**
     * Starts as an empty Order so reads never meet null before the arguments are parsed; it is
     * later replaced by the argument or by OrderInfoSubscriber.
     */
    private var mOrder = Order()
    private var freeWaitMinutes =""  //司机免费等待时间
    /**
     * The current status line. refreshStateUI, the tickers and the route callback all overwrite
     * it, and changeContent pushes it out.
     */
    private var content = ""
    /**
     * This and the next two fields hold server or local timestamps in "yyyy-MM-dd HH:mm:ss" text.
     * An empty value makes the matching ticker show zero elapsed time.
     */
    private var waitTime = ""
    private var waitTimeDriver = ""
    private var beginTravelTime = ""
    /**
     * Set back to 0 when the driver arrives and refreshed by WaitFeeSubscriber; ticker 1 shows
     * whatever value it holds at that moment.
     */
    private var waitFee = 0.0
    /**
     * Trip distance in meters, taken from driver location pushes only in state 7. Ticker 2 divides
     * it by 1000 for display.
     */
    private var addUpMeter = 0.0
    /**
     * Counts ticks of ticker 1, so every 30th tick (30, 60, …) triggers a fee refresh.
     */
    private var waitCount = 0

    override fun contentViewId(): Int = R.layout.fragment_replace_trip_bottom

    override fun onFirstVisibleToUser() {
        val application = activity?.application
        if (application is CApplication) {
            application.addTripListener(this)
            application.addDriverLocationListener(this)
        }
        // A "data" argument wins. Otherwise the order stays empty, its orderId is null or empty,
        // and the "id" argument is used to fetch it below.
        mOrder = if (arguments != null) {
            if (arguments!!.containsKey("data")) {
                arguments!!.getSerializable("data") as Order
            } else {
                Order()
            }
        } else {
            Order()
        }

        // With neither "data" nor "id", nothing is rendered until a trip event sets a state.
        if (mOrder.orderId.isNullOrEmpty()) {
            if (arguments != null && arguments!!.containsKey("id")) {
                fetchOrderInfo(arguments!!.getString("id") ?: "")
            }
        } else {
            refreshStateUI()
        }

        // Cancelling is delegated to whichever of the two known parent types hosts this panel; any
        // other parent ignores the tap.
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            if (parentFragment is MainFragment) {
                (parentFragment as MainFragment).cancelOrder()
            }
            if (parentFragment is RCTripDetailFragment) {
                (parentFragment as RCTripDetailFragment).cancelOrder()
            }
        }

        // Registered here and removed in onDestroy, so a reconnect during the fragment's life
        // refetches the order.
        NettyClient.getInstance().addOnConnectListener(this)

        val rlCalling: RelativeLayout = requireView().findViewById(R.id.rl_calling)
        startBreatheAnimation(rlCalling)
    }

    /**
     * Both animations last 1.5 s and repeat forever. Pivots of 0.5 relative to the view shrink it
     * toward its own center, down to 85% size and 60% alpha.
     */
    private fun startBreatheAnimation(view: View) {
        val alpha = AlphaAnimation(1f, 0.6f).apply {
            repeatCount = Animation.INFINITE
            duration = 1500L
        }

        val scale = ScaleAnimation(
            1f, 0.85f,
            1f, 0.85f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            repeatCount = Animation.INFINITE
            duration = 1500L
        }

        val animationSet = AnimationSet(true).apply {
            addAnimation(alpha)
            addAnimation(scale)
            // The set is given REVERSE mode so each cycle shrinks and dims, then plays back to
            // full size.
            repeatMode = Animation.REVERSE
        }

        view.animation = animationSet
        animationSet.start()
    }

    /**
     * All three tickers are removed first, so a change of state never leaves an old ticker running
     * beside the new one. States outside 0 and 2–7 keep the previous content.
     */
    private fun refreshStateUI() {
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)

        // The timestamps are copied into fields because handleMessage reads them on every tick.
        // WaitTimeSubscriber may later replace waitTime.
        waitTime = mOrder.waitTime ?: ""
        waitTimeDriver = mOrder.waitTimeDriver ?: ""
        beginTravelTime = mOrder.beginTravelTime ?: ""
        when (mOrder.state) {
            2, 0 -> {
                content = "正为您寻找车辆，已等待00:00"
                handler.sendEmptyMessage(0)
                fetchFreeCancelTime()
            }

            3 -> {
                content = "等待司机出发前往预约地点"
                fetchFreeCancelTime()
            }

            4 -> {
                content = "司机已出发，距预约地点${0.0}公里，预计${0}分钟到达"
                fetchFreeCancelTime()
            }

            // The requests go out before the ticker starts. Until WaitFeeSubscriber answers, the
            // fee shown is the value reset on arrival, or the last value held.
            5 -> {
                fetchWaitTime()
                content = "当前取消订单需支付一定的违约金"
                fetchWaitFee()
                handler.sendEmptyMessage(1)
            }

            6 -> {
                content = "您已上车，等待司机出发"
            }

            7 -> {
                content = "已为您服务0分钟，累计行驶0公里"
                content = "距离目的地还有0.0公里，预计行驶0分钟"
                handler.sendEmptyMessage(2)
            }
        }
        changeContent(content)
    }

    /**
     * Errors here are shown as toasts, because handleError is true. On success the whole order is
     * replaced and re-rendered. This is called at start, on changeTrip and on reconnect.
     */
    private fun fetchOrderInfo(orderId: String) {
        val map = mapOf("orderId" to orderId)
        val flowable = ApiUrls.instance.apiService.post("od/userOrder/getOrderInfo", map.toRequestBody())
        flowable.ioMain()
            .subscribe(OrderInfoSubscriber(true, this, this,this))
    }

    /**
     * The reply only replaces the shown text once; the content field is left unchanged.
     */
    private fun fetchFreeCancelTime() {
        val map = mapOf("orderId" to (mOrder.orderId ?: ""))
        val flowable =
            ApiUrls.instance.apiService.post("od/userOrder/getFreeCancelTime", map.toRequestBody())
        flowable.ioMain()
            .subscribe(CancelTimeSubscriber(false, this, this,this))
    }

    private fun fetchWaitTime() {
        val map = mapOf("orderId" to (mOrder.orderId ?: ""))
        val flowable = ApiUrls.instance.apiService.post("od/userOrder/getWaitTime", map.toRequestBody())
        flowable.ioMain()
            .subscribe(WaitTimeSubscriber(false, this, this,this))
    }

    private fun fetchWaitFee() {
        val map = mapOf("orderId" to (mOrder.orderId ?: ""))
        val flowable = ApiUrls.instance.apiService.post("od/userOrder/getWaitFee", map.toRequestBody())
        flowable.ioMain()
            .subscribe(WaitFeeSubscriber(false, this, this,this))
    }

    /**
     * A nested, non-inner class that keeps an explicit fragment reference so it can write the
     * fragment's private state. handleError drives showToast, and a null response body is ignored.
     */
    class OrderInfoSubscriber(
        private val handleError: Boolean,
        private val view: BaseView,
        mvpView: BaseView,
        private val fragment:RCTripBottomFragment
    ) : RespSubscriber<Order>(mvpView) {

        override fun onSuccess(resp: Order?, msg: String?) {
            resp?.let {
                fragment.mOrder = it
                fragment.refreshStateUI()
            }
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class CancelTimeSubscriber(
        private val handleError: Boolean,
        private val view: BaseView,
        baseView: BaseView,
        private val fragment: RCTripBottomFragment
    ) : RespSubscriber<String>(baseView) {

        /**
         * The server string goes through parseCNTime and gets a suffix. The content field is
         * untouched, so the next changeContent call replaces this text.
         */
        override fun onSuccess(resp: String?, msg: String?) {
            resp?.let {
                val s = it.parseCNTime() + " 前可免责取消订单"
                fragment.changeContent(s)
            }
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class WaitTimeSubscriber(
        private val handleError: Boolean,
        private val view: BaseView,
        baseView: BaseView,
        private val fragment: RCTripBottomFragment
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                //免费等待时间，单位分钟
                fragment.freeWaitMinutes = it.getString("freeWaitMinutes")

                // Ticker 0 reads this field; ticker 1 reads waitTimeDriver instead.
                fragment.waitTime = it.getString("waitTime")
            }
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class WaitFeeSubscriber(
        private val handleError: Boolean,
        private val view: BaseView,
        baseView: BaseView,
        private val fragment: RCTripBottomFragment
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                // The new fee shows on the next tick of ticker 1 and is not pushed at once.
                fragment.waitFee = it.getDouble("waitFee")
            }
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each branch reschedules itself every second until refreshStateUI or teardown removes it.
     * Branch 0 fills tv_time only while the view exists; the text still reaches the parent.
     */
    override fun handleMessage(msg: Message?): Boolean {
        // Branch 0 example: waitTime 125 s in the past gives "02:05" and tv_time "125s". Minutes
        // are not capped at 59, so 3725 s gives "62:05".
        when (msg?.what) {
            0 -> {
                if (waitTime.isEmpty()) {
                    content =
                        "正为您寻找代驾，已等待" + String.format("%02d:%02d", 0, 0)
                    val tvTime: TextView? = view?.findViewById(R.id.tv_time)
                    tvTime?.text = "0s"
                } else {
                    var diff =
                        (System.currentTimeMillis() - waitTime.parseDate("yyyy-MM-dd HH:mm:ss")) / 1000
                    // Clamped so that a device clock running behind the server shows zero instead
                    // of a negative wait.
                    if (diff < 0L) {
                        diff = 0L
                    }
                    content =
                        "正为您寻找代驾，已等待" + String.format("%02d:%02d", diff / 60, diff % 60)
                    val tvTime: TextView? = view?.findViewById(R.id.tv_time)
                    tvTime?.text = "${diff}s"
                }
                // Elapsed time is recomputed from the clock on every tick, so delays in delivering
                // the message do not add up in the display.
                handler.sendEmptyMessageDelayed(0, 1000)
            }

            1 -> {
                waitCount++

                val feeFormat = waitFee.formatNumber()
                if (waitTimeDriver.isEmpty()) {
                    content =
                        String.format("代驾到达预约地点,已等您%02d:%02d，等待费¥$feeFormat", 0, 0)
                } else {
                    // coerceAtLeast below does the same zero clamp as branch 0. waitTimeDriver set
                    // by onArriveStartAddress uses the local clock, so the count starts at 00:00.
                    val timeByServer = waitTimeDriver.parseDate()
                    val current = Calendar.getInstance()
                    val diff =
                        ((current.timeInMillis - timeByServer) / 1000).coerceAtLeast(0L)
                    content =
                        String.format("代驾到达预约地点,已等您%02d:%02d，等待费¥$feeFormat", diff / 60, diff % 60)
                }
                handler.sendEmptyMessageDelayed(1, 1000)
                // waitCount is reset on arrival, so after about every 30 seconds of waiting the
                // fee is refetched.
                if (waitCount % 30 == 0) {
                    fetchWaitFee()
                }
            }

            2 -> {
                // Branch 2 example: 119 s since beginTravelTime shows 1 minute (integer division),
                // and addUpMeter 2345 shows 2.3 km.
                if (beginTravelTime.isEmpty()) {
                    content = "已为您服务0分钟，累计行驶0公里"
                } else {
                    val timeByServer = beginTravelTime.parseDate()
                    val current = Calendar.getInstance()
                    val diff =
                        (current.timeInMillis - timeByServer) / 1000

                    content = String.format(
                        "已为您服务%s分钟，累计行驶%.1f公里",
                        (diff / 60),
                        (addUpMeter / 1000f)
                    )
                }
                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        // Every branch, including an unmatched what, pushes the current content.
        changeContent(content)
        return true
    }

    /**
     * Only a MainFragment parent receives the text; under RCTripDetailFragment or any other parent
     * it is dropped.
     */
    private fun changeContent(content: String) {
        if (parentFragment is MainFragment) {
            (parentFragment as MainFragment).changeTripStateContent(content)
        }
    }

    /**
     * In state 4 the route ends at the departure point, otherwise at the destination. Missing
     * coordinates fall back to 0.0.
     */
    private fun planRoute(startPoint: LatLonPoint) {
        val search = RouteSearch(context)
        val endPoint = when (mOrder.state) {
            4 -> {
                LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0)
            }
            else -> {
                LatLonPoint(mOrder.destLat ?: 0.0, mOrder.destLon ?: 0.0)
            }
        }
        val fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        val routeQuery = RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "")

        val subscriber = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onNext(result: DriveRouteResult?) {
                handleRoute(result)
            }

            private fun handleRoute(result: DriveRouteResult?) {
                // Only the first path is used. Distance in meters and duration in seconds are
                // divided, so 5300 m and 780 s read 5.3 km and 13 minutes.
                if (result?.paths?.isNotEmpty() == true) {
                    val drivePath = result.paths[0]
                    val distance = drivePath.distance
                    val duration = drivePath.duration

                    when (mOrder.state) {
                        4 -> {
                            content = String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000f, duration / 60)
                        }
                        else -> {
                            content = String.format("距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000f, duration / 60)
                        }
                    }

                    // The map overlay goes to either known parent, but the text only reaches
                    // MainFragment through changeContent.
                    if (parentFragment is MainFragment) {
                        (parentFragment as MainFragment).drawDriveOverlay(
                            drivePath,
                            startPoint,
                            endPoint
                        )
                    }

                    if (parentFragment is RCTripDetailFragment) {
                        (parentFragment as RCTripDetailFragment).drawDriveOverlay(
                            drivePath,
                            startPoint,
                            endPoint
                        )
                    }

                    changeContent(content)
                }
            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {

            }
        }

        // calculateDriveRoute blocks, so it runs on the io thread and the result comes back on
        // main. bindLifecycle ties disposal of the subscription to this fragment.
        val flowable = Flowable.just(routeQuery)
            .io()
            .flatMap(DriveRouteFunction(search, routeQuery))
            .main()

        flowable.subscribe(subscriber)
        subscriber.bindLifecycle(this)
    }

    /**
     * The upstream item is ignored and the query given at construction is used. A null result or a
     * thrown exception becomes Flowable.error, which the subscriber only prints.
     */
    private class DriveRouteFunction(
        private val search: RouteSearch,
        private val query: RouteSearch.DriveRouteQuery
    ) : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {

        override fun apply(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
            return calculateRoute()
        }

        private fun calculateRoute(): Flowable<DriveRouteResult> {
            try {
                val result = search.calculateDriveRoute(query)
                if (result != null) {
                    return Flowable.just(result)
                } else {
                    return Flowable.error(ApiException(-1, "路径规划出错"))
                }
            } catch (e: Exception) {
                return Flowable.error(e)
            }
        }
    }

    /**
     * Each trip event sets the next state locally and re-renders without a server round trip.
     */
    override fun onDriverResponse(orderId: String) {
        mOrder.state = 3 //更新界面显示
        refreshStateUI()
    }

    override fun onGoStartAddress(orderId: String) {
        mOrder.state = 4 //更新界面显示
        refreshStateUI()
    }

    /**
     * Arrival stamps the wait start with the local clock and resets the fee and tick counter, so
     * ticker 1 begins at 00:00 with ¥0.
     */
    override fun onArriveStartAddress(orderId: String) {
        mOrder.state = 5 //更新界面显示
        mOrder.waitTimeDriver =
            System.currentTimeMillis().formatDate("yyyy-MM-dd HH:mm:ss")
        waitFee = 0.0
        waitCount = 0
        refreshStateUI()
    }

    override fun passengerInCar(orderId: String) {
        mOrder.state = 6 //更新界面显示
        refreshStateUI()
    }

    /**
     * The trip start is stamped locally, so ticker 2 counts minutes from this event.
     */
    override fun startTrip(orderId: String) {
        mOrder.state = 7
        mOrder.beginTravelTime =
            System.currentTimeMillis().formatDate("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()
    }

    /**
     * The order may have changed on the server, so the whole order is refetched instead of
     * patched.
     */
    override fun changeTrip(orderId: String) {
        fetchOrderInfo(orderId)
    }

    /**
     * Only state 7 updates addUpMeter. optDouble returns NaN when the key is absent, and ticker 2
     * would then format NaN.
     */
    override fun onDriverLocationChange(location: JSONObject) {
        val lat = location.optDouble("lat")
        val lon = location.optDouble("lon")
        //行程中才算计价和路程

        if (mOrder.state == 4) {
        } else if (mOrder.state == 6) {
            //等待出发中
        } else if (mOrder.state == 7) {
            addUpMeter = location.optDouble("addUpMeter")
        }
    }

    override fun paySuccess(orderId: String) {
    }

    /**
     * The tickers stop with the view, until the next refreshStateUI.
     */
    override fun onDestroyView() {
        // Tickers are removed before the view goes away, because branch 0 looks up tv_time in the
        // view.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        super.onDestroyView()
    }

    override fun onConnectStateChanged(connectState: State?) {
        if (connectState == State.CONNECTED) {
            // A null orderId, as when the order has not loaded yet, skips the refetch.
            mOrder.orderId?.let { fetchOrderInfo(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed again here, since a refreshStateUI call after onDestroyView could have restarted
        // a ticker.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)

        // Removes the connect and trip listeners added in onFirstVisibleToUser, so callbacks stop
        // reaching a destroyed fragment.
        NettyClient.getInstance().removeOnConnectListener(this)
        val application = activity?.application
        if (application is CApplication) {
            application.removeTripListener(this)
            application.removeDriverLocationListener(this)
        }
    }

    override fun orderCanceled(orderId: String, code: Int) {
    }

    override fun finishTrip(orderId: String) {
    }
}
