/*
 * Drives the bottom status panel of a taxi trip: it shows the text for the order's current state,
 * keeps elapsed-time counters ticking, and reports route distance and time. Trip events from the
 * application (TripListener), driver positions (DriverLocationListener) and socket reconnects
 * (OnConnectListener) each change the order, then call refreshStateUI. refreshStateUI clears
 * pending timer messages, copies the order's timestamps and starts the timer loop or server
 * requests for that state. Server replies arrive through the nested RespSubscriber classes, which
 * write back into this fragment's private fields. Listeners added in onFirstVisibleToUser are
 * removed in onDestroy, and timer messages are cleared in onDestroyView.
 */
package com.privevex.user.ui.taxi.fragments

import android.content.Intent
import android.os.Handler
import android.os.Message
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.application.CApplication
import com.privevex.user.fragments.MainFragment
import com.privevex.user.ui.taxi.trip.TripDetailFragment as TCTripDetailFragment
import com.privevex.user.models.Order
import com.privevex.user.ui.common.listener.DriverLocationListener
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.utils.parseCNTime
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.addDisposable
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.show
import cn.zmyf.netty.State
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_tc_trip_bottom.*
import org.json.JSONObject
import java.util.Calendar

/**
 * @Description:行程底部UI
 */
class TCTripBottomFragment : BaseFragment(), Handler.Callback, OnConnectListener,
    DriverLocationListener, TripListener {
    /**
     * Last wait fee returned by getWaitFee, reset to 0.0 when the driver arrives.
     */
    private var waitFee = 0.0
    /**
     * Cumulative distance in meters taken from "addUpMeter" in state 7; shown in kilometres, so
     * 12300 becomes "12.3".
     */
    private var mileCount = 0.0
    /**
     * Counts one-second ticks of message 1; every thirtieth tick requests the wait fee again, and
     * driver arrival resets it to 0.
     */
    private var waitCount = 0  //等待计数
    //订单信息
    private var order: Order = Order()
    //免费等待分钟数
    private var freeWaitMinutes = ""
    //等待时间
    private var waitTime = ""
    //司机等待时间
    private var waitTimeDriver = ""
    //开始行程时间
    private var beginTravelTime = ""

    /**
     * Uses this fragment as the Callback, so messages 0, 1 and 2 are handled by handleMessage as
     * three self-reposting one-second timers, one per state group.
     */
    private val handler by lazy { Handler(this) }

    override fun contentViewId(): Int {
        return R.layout.fragment_tc_trip_bottom
    }

    /**
     * Runs once the fragment first becomes visible; it registers the listeners before loading the
     * order, so trip events that arrive during the load still update it.
     */
    override fun onFirstVisibleToUser() {
        (activity?.application as? CApplication)?.let { app ->
            app.addTripListener(this)
            app.addDriverLocationListener(this)
        }

        val args = arguments
        // An Order passed under "data" is used directly; if it has no orderId, the order is
        // fetched by the "id" argument instead, and with neither the panel stays unfilled.
        order = if (args != null && args.containsKey("data")) {
            args.getSerializable("data") as Order
        } else {
            Order()
        }
        when {
            //没有订单数据时按id获取订单
            order.orderId.isNullOrEmpty() -> {
                args?.let {
                    if (it.containsKey("id")) {
                        getOrderInfo(it.getString("id") ?: "")
                    }
                }
            }
            else -> refreshStateUI()
        }
        //接收连接状态回调事件
        NettyClient.getInstance().addOnConnectListener(this)
    }

    /**
     * 刷新订单状态
     */
    private fun refreshStateUI() {
        // Removes every timer first so that only one loop runs after repeated refreshes; otherwise
        // each refresh would add another chain that reposts every second.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        // Timestamps are copied into fields because handleMessage reads them on every tick and
        // later callbacks or replies replace them.
        waitTime = order.waitTime.orEmpty()
        waitTimeDriver = order.waitTimeDriver.orEmpty()
        beginTravelTime = order.beginTravelTime.orEmpty()

        // States 0 and 2 search for a car, 3 means accepted, 4 driving to pickup, 5 waiting at
        // pickup, 6 on board, 7 driving to the destination; any other value leaves the texts as
        // they were.
        when (order.state) {
            //寻找车辆
            0, 2 -> {
                tv_content.text = "正为您寻找车辆，已等待00:00"
                hide(tv_content1)
                handler.sendEmptyMessage(0)
                getFreeCancelTime()
            }
            //等待出发
            3 -> {
                tv_content.text = "等待司机出发前往预约地点"
                show(tv_content1)
                getFreeCancelTime()
            }
            //前往上车地点
            4 -> {
                tv_content.text = "司机已出发，距预约地点0.0公里，预计0分钟到达"
                show(tv_content1)
                getFreeCancelTime()
            }
            //等待上车
            5 -> {
                // The wait-time request is asynchronous, so message 1 starts at once from
                // waitTimeDriver instead of waiting for the reply.
                getWaitTime()
                tv_content1.text = "当前取消订单需支付一定的违约金"
                show(tv_content1)
                getWaitFee()
                handler.sendEmptyMessage(1)
            }
            //上车
            6 -> {
                tv_content.text = "您已上车，等待司机出发"
                hide(tv_content1)
            }
            //前往乘客目的地
            7 -> {
                show(tv_content1)
                tv_content.text = "已为您服务0分钟，累计行驶0公里"
                tv_content1.text = "距离目的地还有0.0公里，预计行驶0分钟"
                // The first route in state 7 starts at the departure point; driver location
                // updates then redraw it from the driver's real position.
                drawRoute(LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0))
                handler.sendEmptyMessage(2)
            }
        }
    }

    /**
     * 获取订单信息
     */
    private fun getOrderInfo(orderId: String) {
        // A successful reply replaces the whole order and calls refreshStateUI, which restarts the
        // timers from the server's timestamps.
        val params = mapOf("orderId" to orderId).toRequestBody()
        val flowable =
            ApiUrls.instance.apiService.post("tc/userOrder/getOrderInfo", params)
        flowable.applySchedulers().subscribe(OrderInfoSubscriber(true, this, this))
    }

    /**
     * 获取免费取消时间
     */
    private fun getFreeCancelTime() {
        // The reply is a time string that FreeCancelTimeSubscriber formats into the free-cancel
        // line of tv_content1.
        val params = mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
        val flowable =
            ApiUrls.instance.apiService.post(
                "tc/userOrder/getFreeCancelTime",
                params
            )
        flowable.applySchedulers().subscribe(FreeCancelTimeSubscriber(false, this, this))
    }

    /**
     * 获取等待费
     */
    private fun getWaitFee() {
        val subscriber = WaitFeeSubscriber(false, this, this)
        val orderId = order.orderId ?: ""
        val flowable = ApiUrls.instance.apiService.post(
            "tc/userOrder/getWaitFee",
            mapOf("orderId" to orderId).toRequestBody()
        )
        flowable.applySchedulers().subscribe(subscriber)
    }

    /**
     * Each branch updates its text and posts itself again after 1000 ms, so a loop runs until
     * refreshStateUI or onDestroyView removes it.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            //寻找车辆计时
            0 -> {
                if (waitTime.isEmpty()) {
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", 0, 0)
                } else {
                    // Elapsed seconds since waitTime are shown as minutes:seconds, so 125 seconds
                    // becomes "02:05"; a negative value from clock skew is shown as 00:00.
                    var second: Long =
                        (System.currentTimeMillis() - DateUtils.parse(
                            waitTime,
                            "yyyy-MM-dd HH:mm:ss"
                        )) / 1000
                    if (second < 0) {
                        second = 0
                    }
                    tv_content.text =
                        String.format("正为您寻找车辆，已等待%02d:%02d", second / 60, second % 60)
                }
                handler.sendEmptyMessageDelayed(0, 1000)
            }
            //司机等待时间
            1 -> {
                waitCount++
                val text = if (waitTimeDriver.isEmpty()) {
                    "司机到达预约地点,已等您%02d:%02d".format(0, 0)
                } else {
                    // waitTimeDriver is parsed with DateUtils' default pattern;
                    // onArriveStartAddress stores it as "yyyy-MM-dd HH:mm:ss".
                    val arrivalTime = DateUtils.parse(waitTimeDriver)
                    var second: Long = (Calendar.getInstance().timeInMillis - arrivalTime).div(1000)
                    if (second < 0) {
                        second = 0
                    }
                    "司机到达预约地点,已等您%02d:%02d".format(second / 60, second % 60)
                }
                tv_content.text = SpanBuilder(text).build()
                handler.sendEmptyMessageDelayed(1, 1000)

                // Because waitCount is increased before this check, the first fee request comes on
                // the 30th tick, about 30 seconds after the loop starts.
                if (waitCount % 30 == 0) {
                    getWaitFee()
                }
            }
            //行程开始
            2 -> {
                //已为您服务0分钟，累计行驶0公里
                if (beginTravelTime.isEmpty()) {
                    tv_content.text = "已为您服务0分钟，累计行驶0公里"
                } else {
                    // Minutes are found by integer division, so 150 seconds shows as 2 minutes;
                    // the distance comes from mileCount in meters divided by 1000.
                    val date = DateUtils.parse(beginTravelTime)
                    val second: Long = (Calendar.getInstance().timeInMillis - date).div(1000)
                    tv_content.text =
                        String.format("已为您服务%s分钟，累计行驶%.1f公里", second / 60, mileCount / 1000f)
                }
                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 等待时间
     */
    private fun getWaitTime() {
        // The reply sets freeWaitMinutes and replaces waitTime, the start time read by the message
        // 0 timer.
        val orderId = order.orderId ?: ""
        val flowable = ApiUrls.instance.apiService.post(
            "tc/userOrder/getWaitTime",
            mapOf("orderId" to orderId).toRequestBody()
        )
        flowable.applySchedulers().subscribe(WaitTimeSubscriber(false, this, this))
    }

    /**
     * 绘制路线
     */
    private fun drawRoute(startPoint: LatLonPoint) {
        // Only state 4 routes to the pickup point; every other state, including 6 and 7, routes to
        // the destination.
        val targetPoint = when (order.state) {
            4 -> LatLonPoint(order.depLat ?: 0.0, order.depLon ?: 0.0)
            else -> LatLonPoint(order.destLat ?: 0.0, order.destLon ?: 0.0)
        }
        // Uses the first returned path, with distance in meters and duration in seconds, so 3500 m
        // and 420 s read "3.5 公里" and "7 分钟"; state 4 writes tv_content, other states write
        // tv_content1.
        val subscriber = object : DisposableSubscriber<DriveRouteResult>() {
            override fun onComplete() {
            }

            override fun onNext(result: DriveRouteResult?) {
                result?.paths?.apply {
                    if (isNotEmpty()) {
                        val path = this[0]
                        val distance = path.distance
                        val duration: Long = path.duration
                        when (order.state) {
                            //去乘客位置
                            4 -> tv_content.text =
                                String.format(
                                    "司机已出发，距预约地点%.1f公里，预计%d分钟到达",
                                    (distance / 1000f),
                                    (duration / 60)
                                )
                            else -> tv_content1.text =
                                String.format(
                                    "距离目的地还有%.1f公里，预计行驶%d分钟",
                                    (distance / 1000f),
                                    (duration / 60)
                                )
                        }
                        //行程详情页
                        parentFragment.let {
                            // Only these two parent types draw the path on the map; under any
                            // other parent only the texts change.
                            when (it) {
                                is TCTripDetailFragment -> it.drawDrivingRoute(path, startPoint, targetPoint)
                                is MainFragment -> it.drawDriveOverlay(path, startPoint, targetPoint)
                            }
                        }
                    }
                }
            }

            // Route errors are only printed, so the texts keep their previous distance and time.
            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

        }
        // context!! requires the fragment to be attached when a route is requested; the subscriber
        // is then registered with this fragment through addDisposable.
        ApiUrls.searchDriveRoute(context!!, startPoint, targetPoint).apply {
            subscribe(subscriber)
        }
        addDisposable(subscriber, this)
    }

    /**
     * 司机接单
     */
    override fun onDriverResponse(orderId: String) {
        // Each trip callback sets the new state locally without reading orderId, then rebuilds the
        // panel through refreshStateUI.
        order.state = 3
        refreshStateUI()
    }

    /**
     * 司机出发前往接驾地
     */
    override fun onGoStartAddress(orderId: String) {
        order.state = 4
        refreshStateUI()
    }

    /**
     * 司机到达等待上车
     */
    override fun onArriveStartAddress(orderId: String) {
        // The arrival time is stamped on the device so the wait timer starts from 00:00, and the
        // fee and tick counter are reset so fee polling starts over.
        order.state = 5
        order.waitTimeDriver = DateUtils.format(
            System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"
        )
        waitFee = 0.0
        waitCount = 0
        refreshStateUI()
    }

    /**
     * 乘客上车
     */
    override fun passengerInCar(orderId: String) {
        order.state = 6
        refreshStateUI()
    }

    /**
     * 行程开始
     */
    override fun startTrip(orderId: String) {
        order.state = 7
        // The local begin time starts the service-minute counter of message 2 from zero.
        order.beginTravelTime = DateUtils.format(
            System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"
        )
        refreshStateUI()
    }

    override fun changeTrip(orderId: String) {
        // A trip change reloads the whole order from the server instead of changing local fields.
        getOrderInfo(orderId)
    }


    /**
     * 司机位置更新
     */
    override fun onDriverLocationChange(json: JSONObject) {
        // Missing coordinates fall back to 0.0.
        val lat = json.optDouble("lat", 0.0)
        val lon = json.optDouble("lon", 0.0)
        // States 4, 6 and 7 redraw the route from the driver's position, and state 7 also takes
        // the cumulative meters; the driver marker is moved in every state.
        when (order.state) {
            4, 6 -> drawRoute(LatLonPoint(lat, lon))
            7 -> { //开始行程，显示司机开往目的的行驶路线
                drawRoute(LatLonPoint(lat, lon))
                mileCount = json.optDouble("addUpMeter", 0.0)
            }
        }
        //行程详情页
        parentFragment.let {
            when (it) {
                is TCTripDetailFragment -> it.drawDriverPosition(LatLng(lat, lon))
                is MainFragment -> it.drawDriverLocation(LatLng(lat, lon))
            }
        }
    }

    override fun finishTrip(orderId: String) {
    }

    override fun orderCanceled(orderId: String, code: Int) {
    }

    override fun paySuccess(orderId: String) {
    }

    /**
     * Stops all three timer loops, because each tick writes to views that are gone once the view
     * is destroyed.
     */
    override fun onDestroyView() {
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        super.onDestroyView()
    }

    /**
     * After the socket reconnects, the order is reloaded so that the panel matches the server's
     * current state.
     */
    override fun onConnectStateChanged(state: State?) {
        if (state == State.CONNECTED) {
            order.orderId?.let {
                getOrderInfo(it)
            }
        }
    }

    /**
     * Removes the connection and trip listeners added in onFirstVisibleToUser, so no callbacks
     * reach this fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        NettyClient.getInstance().removeOnConnectListener(this)
        (activity?.application as? CApplication)?.let { app ->
            app.removeTripListener(this)
            app.removeDriverLocationListener(this)
        }
    }

    /**
     * 订单信息
     */
    class OrderInfoSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        private val fragment: TCTripBottomFragment
    ) : RespSubscriber<Order>(view) {
        /**
         * A null response leaves the current order and UI unchanged.
         */
        override fun onSuccess(response: Order?, reason: String?) {
            response?.apply {
                fragment.order = this
                fragment.refreshStateUI()
            }
        }

        /**
         * Passes the constructor flag to RespSubscriber: true only for order reloads, false for
         * the other requests.
         */
        override fun showToast(): Boolean {
            return showToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * 免费取消行程时间
     */
    class FreeCancelTimeSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        private val fragment: TCTripBottomFragment
    ) : RespSubscriber<String>(view) {
        override fun onSuccess(response: String?, reason: String?) {
            response?.apply {
                // The server time string is converted by parseCNTime before being shown as the
                // free-cancel deadline.
                fragment.tv_content1.text = "${this.parseCNTime()} 前可免责取消订单"
            }
        }

        override fun showToast(): Boolean {
            return showToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * 等待费
     */
    class WaitFeeSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        private val fragment: TCTripBottomFragment
    ) : RespSubscriber<JsonObject>(view) {
        override fun onSuccess(response: JsonObject?, reason: String?) {
            response?.apply {
                // Reads "waitFee" from the reply through the baselib optDouble extension on
                // JsonObject.
                fragment.waitFee = optDouble("waitFee")
            }
        }

        override fun showToast(): Boolean {
            return showToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * 等待时间和免费等待时间
     */
    class WaitTimeSubscriber(
        private val showToast: Boolean,
        view: BaseView,
        private val fragment: TCTripBottomFragment
    ) : RespSubscriber<JsonObject>(view) {
        override fun onSuccess(response: JsonObject?, reason: String?) {
            response?.apply {
                // Both fields are replaced, so a later refreshStateUI copying the order's waitTime
                // overwrites this value again.
                fragment.freeWaitMinutes = optString("freeWaitMinutes")
                fragment.waitTime = optString("waitTime")
            }
        }

        override fun showToast(): Boolean {
            return showToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
