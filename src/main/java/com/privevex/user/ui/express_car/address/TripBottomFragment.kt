/*
 * Shows the live status line of the current trip under the map, picking its text from the order's
 * numeric state. The order comes from the "data" argument, or is fetched by "id". refreshStateUI
 * then sets the text and starts at most one of three one-second Handler loops: search wait, driver
 * wait with fee, and trip progress. Push callbacks from the application set a new state and call
 * refreshStateUI again. Driver location updates start an off-main-thread route search whose result
 * updates the text and the parent's map overlay. Listeners are added when the fragment first
 * becomes visible and removed in onDestroy.
 */
package com.privevex.user.ui.express_car.address

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.view.ViewCompat
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.JsonObject
import com.privevex.user.application.CApplication
import com.privevex.user.fragments.MainFragment
import com.privevex.user.models.Order
import com.privevex.user.api.ApiException
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.listener.DriverLocationListener
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.utils.parseCNTime
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.addDisposable
import cn.kt.baselib.utils.applyLoading
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.observeMain
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.subscribeIo
import cn.kt.baselib.utils.toMillis
import cn.kt.baselib.utils.toTimeString
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import cn.zmyf.netty.State
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_trip_bottom.*
import org.jetbrains.anko.dip
import org.json.JSONObject
import java.util.Calendar

class TripBottomFragment : BaseFragment(), Handler.Callback, OnConnectListener,
    DriverLocationListener, TripListener {

    /**
     * Latest wait fee from getWaitFee, shown by loop 1 on its next tick; onGoStartAddress resets
     * it to 0.0.
     */
    private var waitMoney = 0.0

    /**
     * Set from "addUpMeter" only in state 7, and shown in kilometres with one decimal, e.g. 3456
     * becomes "3.5".
     */
    private var mileCount = 0.0 // 单位米

    /**
     * Ticks of loop 1 since the driver arrived; every 30th tick fetches the fee again, so about
     * every 30 seconds.
     */
    private var waitCount = 0

    /**
     * Every message this handler sends comes back to handleMessage, because the fragment itself is
     * the callback.
     */
    private val handler by lazy {
        Handler(this)
    }

    /**
     * Replaced whole by OrderInfoSubscriber; the push callbacks below change only its state and
     * timestamps.
     */
    private var mOrder: Order = Order()

    private var freeWaitMinutes = ""//免费等待时间

    /**
     * Start of the search wait as "yyyy-MM-dd HH:mm:ss", read by loop 0; empty means zero elapsed.
     */
    private var waitTime = "" //开始等待时间

    /**
     * Read by loop 1 through toMillis() with its default pattern; onGoStartAddress fills it with
     * the local clock.
     */
    private var waitTimeDriver = ""//司机开始等待时间

    /**
     * Read by loop 2; empty shows zero minutes and zero kilometres.
     */
    private var beginTravelTime = ""//开始行程时间

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_bottom
    }

    /**
     * A serialized "data" order takes priority; only when it has no orderId is the order fetched
     * by the "id" argument.
     */
    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(llContentInfo, requireActivity().dip(6).toFloat())
        ((activity?.application as? CApplication)).run {
            this?.addTripListener(this@TripBottomFragment)
            this?.addDriverLocationListener(this@TripBottomFragment)
        }

        mOrder = arguments?.run {
            if (containsKey("data")) {
                getSerializable("data") as Order
            } else {
                Order()
            }
        } ?: Order()

        // If neither argument gives an id, nothing is fetched and the text stays as in the layout
        // until a push callback arrives.
        if (mOrder.orderId.isNullOrEmpty()) {
            arguments?.run {
                if (containsKey("id")) {
                    getOrderInfo(getString("id") ?: "")
                }
            }
        } else {
            refreshStateUI()
        }
        // After a reconnect, onConnectStateChanged fetches the order again.
        NettyClient.getInstance().addConnectListener(this)
    }

    /**
     * All three loops are removed first because each one reposts itself; without this a state
     * change would leave the old loop running next to the new one.
     */
    private fun refreshStateUI(){
        handler.apply {
            removeMessages(0)
            removeMessages(1)
            removeMessages(2)
        }
        // Timestamps are copied from the order on every redraw, so a fetched order overrides the
        // locally stamped values.
        waitTime = mOrder.waitTime ?: ""
        waitTimeDriver = mOrder.waitTimeDriver ?: ""
        beginTravelTime = mOrder.beginTravelTime ?: ""
        when (mOrder.state) {
            // States 0 and 2 start loop 0 and load the free-cancel deadline into tv_content1.
            0, 2 -> {
                //寻找车辆中
                tv_content.text = "正为您寻找车辆，已等待00:00"
                tv_content1.show()
                handler.sendEmptyMessage(0)
                getCancelFreeTime()
            }
            3 -> {
                //待出发
                tv_content.text = "等待司机出发前往预约地点"
                tv_content1.hide()
                getCancelFreeTime()
            }
            4 -> {
                //司机前往上车点中
                tv_content.text = "司机已出发，距预约地点0.0公里，预计0分钟到达"
                tv_content1.hide()
                getCancelFreeTime()
            }
            // The wait time and fee are fetched, and loop 1 shows them; the penalty text is set
            // but kept hidden.
            5 -> {
                //司机到达预约地点,等待上车中
                getDriverWaitingTime()
                tv_content1.text = "当前取消订单需支付一定的违约金"
                tv_content1.hide()
                getWaitFee()
                handler.sendEmptyMessage(1)
            }
            6 -> {
                //已上车,等待司机出发
                tv_content.text = "您已上车，等待司机出发"
                tv_content1.show()
            }
            // Not being state 4, routePath here plans from the departure point to the destination;
            // a null coordinate becomes 0.0.
            7 -> {
                //行程开始
                tv_content1.hide()
                tv_content.text = "已为您服务0分钟，累计行驶0公里"
                tv_content1.text = "距离目的地还有0.0公里，预计行驶0分钟"
                routePath(LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0))
                handler.sendEmptyMessage(2)
            }
        }
    }

    /**
     * 获取订单详情
     */
    private fun getOrderInfo(orderId: String) {
        // The reply goes to OrderInfoSubscriber, which replaces mOrder and redraws.
        val map = mapOf(
            "orderId" to orderId
        )
        ApiUrls.instance.apiService
            .post("ec/userOrder/getOrderInfo", map.toRequestBody())
            .applyLoading()
            .subscribe(OrderInfoSubscriber(true, this, this, this))
    }

    /**
     * Errors show a toast only when handleError is true; this request passes true, the other three
     * pass false.
     */
    private class OrderInfoSubscriber(
        private val handleError: Boolean,
        base: BaseView,
        view: BaseView,
        val fragment: TripBottomFragment
    ) : RespSubscriber<Order>(view) {
        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * A null response keeps the current order and the current text.
         */
        override fun onSuccess(resp: Order?, msg: String?) {
            resp?.let {
                fragment.mOrder = it
                fragment.refreshStateUI()
            }
        }
    }

    /**
     * 获取免费取消时间
     */
    private fun getCancelFreeTime(){
        // A missing id is sent as an empty string.
        val orderId = mOrder.orderId ?: ""
        val map = mapOf(
            "orderId" to orderId
        )
        ApiUrls.instance.apiService
            .post("ec/userOrder/getFreeCancelTime", map.toRequestBody())
            .applyLoading()
            .subscribe(FreeCancelTimeSubscriber(false, this, this, this))
    }

    private class FreeCancelTimeSubscriber(
        private val handleError: Boolean,
        base: BaseView,
        view: BaseView,
        val fragment: TripBottomFragment
    ) : RespSubscriber<String>(view) {
        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        override fun onSuccess(resp: String?, msg: String?) {
            resp?.run {
                // The server time, passed through parseCNTime, completes "can cancel free of
                // charge before …".
                fragment.tv_content1.text = "${this.parseCNTime()} 前可免责取消订单"
            }
        }
    }

    /**
     * Each case updates the text and reposts the same what after 1000 ms; returning true marks the
     * message handled.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                if (waitTime.isEmpty()){
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", 0, 0)
                }else{
                    // Negative results from a server clock ahead of the device are clamped to 0
                    // below; e.g. 125 s shows "02:05", and 3725 s shows "62:05" because minutes
                    // are not wrapped.
                    val time = (System.currentTimeMillis() - waitTime.toMillis(
                        "yyyy-MM-dd HH:mm:ss"
                    ))/1000
                    val elapsed = if (time < 0) 0L else time
                    tv_content.text = String.format("正为您寻找车辆，已等待%02d:%02d", elapsed/ 60, elapsed % 60)
                }
                handler.sendEmptyMessageDelayed(0, 1000)
            }
            1 -> {
                // Counting before the check means the first fee refresh happens on the 30th tick,
                // not the first.
                waitCount++
                val price = waitMoney.formatNumber()
                val text: String
                if (waitTimeDriver.isEmpty()){
                    text = String.format("司机到达预约地点,已等您%02d:%02d，等待费¥$price", 0, 0)
                }else{
                    val waitStartTime = waitTimeDriver.toMillis()
                    val endWait = Calendar.getInstance().timeInMillis
                    val waitSeconds = ((endWait - waitStartTime) / 1000).coerceAtLeast(0)
                    text = String.format("司机到达预约地点,已等您%02d:%02d，等待费¥$price", waitSeconds / 60, waitSeconds % 60)
                }
                // Colours the last price.length + 1 characters, the ¥ sign plus the price; with
                // price "12.50" that is the final six characters.
                tv_content.text = SpanBuilder(text).foregroundColor(
                    context!!,
                    text.length - price.length - 1,
                    text.length,
                    R.color.red
                ).build()
                handler.sendEmptyMessageDelayed(1, 1000)
                if (waitCount % 30 == 0) {
                    getWaitFee()
                }
            }
            2 -> {
                if (beginTravelTime.isEmpty()){
                    tv_content.text = "已为您服务0分钟，累计行驶0公里"
                }else{
                    // Minutes use integer division, e.g. 150 s shows "2"; %s prints the Long as
                    // is.
                    val travelStartTime = beginTravelTime.toMillis()
                    val endTravel = Calendar.getInstance().timeInMillis
                    val travelSeconds = (endTravel - travelStartTime) / 1000
                    tv_content.text = String.format(
                        "已为您服务%s分钟，累计行驶%.1f公里", travelSeconds / 60,
                        mileCount / 1000
                    )
                }
                handler.sendEmptyMessageDelayed(2, 1000)
            }
        }
        return true
    }

    /**
     * 司机等待时间
     */
    private fun getDriverWaitingTime() {
        val orderId = mOrder.orderId ?: ""
        val map = mapOf(
            "orderId" to orderId
        )
        ApiUrls.instance.apiService
            .post("ec/userOrder/getWaitTime", map.toRequestBody())
            .applyLoading()
            .subscribe(WaitTimeSubscriber(false, this, this, this))
    }

    private class WaitTimeSubscriber(
        private val handleError: Boolean,
        base: BaseView,
        view: BaseView,
        val fragment: TripBottomFragment
    ) : RespSubscriber<JsonObject>(view) {
        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * A null response leaves both fields as they were.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.run {
                fragment.freeWaitMinutes = optString("freeWaitMinutes")
                fragment.waitTime = optString("waitTime")
            }
        }
    }

    /**
     * 获取等待费用
     */
    private fun getWaitFee() {
        val orderId = mOrder.orderId ?: ""
        val map = mapOf(
            "orderId" to orderId
        )
        ApiUrls.instance.apiService
            .post("ec/userOrder/getWaitFee", map.toRequestBody())
            .applyLoading()
            .subscribe(WaitFeeSubscriber(false, this, this, this))
    }

    private class WaitFeeSubscriber(
        private val handleError: Boolean,
        base: BaseView,
        view: BaseView,
        val fragment: TripBottomFragment
    ) : RespSubscriber<JsonObject>(view) {
        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * The new fee appears on the next tick of loop 1.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.run {
                fragment.waitMoney = optDouble("waitFee")
            }
        }
    }

    /**
     * In state 4 the route ends at the pickup point, in any other state at the destination. The
     * search runs on an IO thread and the result on the main thread. The first path's distance
     * (metres) and duration (seconds) are shown, and the overlay is drawn in whichever parent type
     * matches. The subscription is tied to the fragment through addDisposable.
     */
    private fun routePath(curLatLon: LatLonPoint) {
        val routeSearch = RouteSearch(context)
        // 设置终点位置
        val endLatLon = when(mOrder.state){
            //前往上车点
            4 -> LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0)
            else -> LatLonPoint(mOrder.destLat ?: 0.0, mOrder.destLon ?: 0.0)
        }
        // 设置驾车路线规划参数
        val fromAndTo = RouteSearch.FromAndTo(curLatLon, endLatLon)
        val query = RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "")
        Flowable.just(query)
            .subscribeIo()
            .flatMap(DriveRouteFunction(routeSearch, query))
            .observeMain()
            .subscribeWith(object : DisposableSubscriber<Any>() {
                override fun onNext(t: Any) {
                    handleRouteResult(t as DriveRouteResult)
                }

                override fun onComplete() {
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                }

                fun handleRouteResult(result: DriveRouteResult?) {
                    // A null result or an empty path list changes neither the text nor the map.
                    if (result?.paths != null && result.paths.isNotEmpty()) {
                        val path = result.paths[0]
                        val distance = path.distance
                        val time = path.duration
                        when(mOrder.state){
                            // E.g. 5230 m and 780 s show "5.2 km, 13 minutes"; minutes are
                            // truncated by integer division.
                            4 -> tv_content.text = String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达", distance / 1000, time / 60)
                            else -> tv_content1.text = String.format( "距离目的地还有%.1f公里，预计行驶%d分钟", distance / 1000, time / 60)
                        }
                        (parentFragment as? TripDetailFragment)?.drawDriveOverlay(path, curLatLon, endLatLon)
                        (parentFragment as? MainFragment)?.drawDriveOverlay(path, curLatLon, endLatLon)
                    }
                }
            })
            .apply { addDisposable(this@TripBottomFragment) }

    }

    /**
     * Wraps the blocking calculateDriveRoute in a Flowable. A null result becomes an
     * ApiException(-1, …), and a thrown exception becomes an error item; both reach the
     * subscriber's onError, which only prints the stack trace.
     */
    private class DriveRouteFunction(
        private val search: RouteSearch,
        private val query: RouteSearch.DriveRouteQuery
    ) : Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {
        override fun apply(t: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
            return searchDriveRoute(t)
        }

        private fun searchDriveRoute(it: RouteSearch.DriveRouteQuery): Flowable<DriveRouteResult> {
            return try {
                // Uses the query given to the constructor; routePath passes the same object to
                // flatMap, so the two are equal here.
                val results: DriveRouteResult? = search.calculateDriveRoute(query)
                if (results != null) {
                    Flowable.just(results)
                } else {
                    Flowable.error(ApiException(-1, "路径规划出错"))
                }
            } catch (t: Exception) {
                Flowable.error(t)
            }
        }
    }

    /**
     * Each push callback sets the state number and redraws; the server order is not fetched again.
     */
    override fun onDriverResponse(orderId: String) {
        mOrder.state = 3
        refreshStateUI()
    }

    /**
     * 司机已出发,前往上车点
     */
    override fun onArriveStartAddress(orderId: String) {
        mOrder.state = 4
        refreshStateUI()
    }

    override fun orderCanceled(orderId: String, code: Int) {

    }

    /**
     * 司机到站,等待上车
     */
    override fun onGoStartAddress(orderId: String) {
        // Stamps the wait start with the local clock in the pattern loop 1 parses. It also resets
        // fee and tick count, so the 30-tick cadence restarts from the arrival.
        mOrder.state = 5
        mOrder.waitTimeDriver = System.currentTimeMillis().toTimeString("yyyy-MM-dd HH:mm:ss")
        waitMoney = 0.0
        waitCount = 0
        refreshStateUI()
    }

    override fun changeTrip(orderId: String) {

    }

    /**
     * 准备行程,已上车
     */
    override fun passengerInCar(orderId: String) {
        mOrder.state = 6
        refreshStateUI()
    }

    /**
     * 行程开始
     */
    override fun startTrip(orderId: String) {
        mOrder.state = 7
        // Local start stamp for loop 2.
        mOrder.beginTravelTime = System.currentTimeMillis().toTimeString("yyyy-MM-dd HH:mm:ss")
        refreshStateUI()
    }

    override fun finishTrip(orderId: String) {
    }


    /**
     * org.json optDouble gives NaN for a missing key, and NaN would then reach the route search
     * and the map.
     */
    override fun onDriverLocationChange(json: JSONObject) {
        //司机位置实时变更
        val driverLat = json.optDouble("lat")
        val driverLon = json.optDouble("lon")
        when (mOrder.state) {
            // States 4 and 6 plan from the driver's current position; in 7 the distance travelled
            // is taken as well. The driver marker below is drawn in every state.
            4, 6 -> routePath(LatLonPoint(driverLat, driverLon))
            7 -> {
                routePath(LatLonPoint(driverLat, driverLon))
                mileCount = json.optDouble("addUpMeter")
            }
        }
        (parentFragment as? TripDetailFragment)?.drawDriverPosition(LatLng(driverLat, driverLon))
        (parentFragment as? MainFragment)?.drawDriverLocation(LatLng(driverLat, driverLon))
    }

    /**
     * Stops the loops before the views go, since every tick writes to tv_content.
     */
    override fun onDestroyView() {
        handler.run {
            removeMessages(0)
            removeMessages(1)
            removeMessages(2)
        }
        super.onDestroyView()
    }

    /**
     * Only CONNECTED triggers a fetch; with no orderId yet, nothing happens.
     */
    override fun onConnectStateChanged(state: State?) {
        if (state == State.CONNECTED) {
            mOrder.orderId?.run {
                getOrderInfo(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Undoes each registration made in onFirstVisibleToUser, so the application and the socket
     * client stop calling this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        NettyClient.getInstance().removeConnectListener(this)
        (activity?.application as? CApplication).run {
            this?.removeTripListener(this@TripBottomFragment)
            this?.removeDriverLocationListener(this@TripBottomFragment)
        }
    }
}
