/*
 * Shows the assigned driver and a live status line for one order, and turns server pushes into
 * state changes. The order arrives as an argument or is fetched. Then refreshStateUI picks the
 * status text for mOrder.state and starts at most one Handler ticker, and refreshDriverInfo fills
 * the driver card. Trip events from the application, driver positions and reconnects update mOrder
 * and the timing fields, while tickers and route searches rewrite content and hand it to the
 * parent through changeContent. Listeners are registered in onFirstVisibleToUser and removed in
 * onDestroy, and pending ticks are cleared in onDestroyView.
 */
package com.privevex.user.ui.replace_car.fragments

import android.os.Handler
import android.os.Message
import android.content.Intent
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMMessage
import com.privevex.user.api.ApiException
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.application.CApplication
import com.privevex.user.fragments.MainFragment
import com.privevex.user.models.Order
import com.privevex.user.ui.ChatActivity
import com.privevex.user.ui.common.listener.DriverLocationListener
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.utils.parseCNTime
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.JsonExt
import cn.kt.baselib.utils.ViewUtils
import cn.zmyf.netty.State
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.subscribers.DisposableSubscriber
import org.jetbrains.anko.startActivity
import org.json.JSONObject
import java.util.Calendar

/**
 * Its Handler callback drives the per-second status texts, and the trip, driver-location and
 * connection callbacks feed it live order changes, so this one object holds all the mutable trip
 * state below.
 */
class RCTripDriverInfoFragment : BaseFragment(), Handler.Callback, OnConnectListener,
    EMMessageListener, DriverLocationListener, TripListener {
    override fun contentViewId(): Int {
        return R.layout.fragment_replace_trip_driver_info
    }
    /**
     * Created on first use with this fragment as its callback, so messages 0, 1 and 2 all go to
     * handleMessage; it binds to the looper of the thread that first touches it.
     */
    private val handler by lazy {
        Handler(this)
    }

    /**
     * Wait fee shown by the state-5 ticker; reset to zero when the driver arrives and replaced
     * whenever getWaitFee succeeds.
     */
    private var waitMoney = 0.0
    /**
     * Distance reported by driver location pushes; the state-7 tick divides it by 1000, so 12345.0
     * shows as 12.3 km.
     */
    private var mileCount = 0.0
    /**
     * Counts state-5 ticks since the driver arrived; every 30th tick triggers a fresh fee request.
     */
    private var waitCount = 0
    private var isfinishTrip = false
    private var freeWaitMinutes = ""
    private var waitTime = ""
    private var waitTimeDriver = ""
    private var beginTravelTime = ""
    /**
     * Last status text; tickers, route results and refreshStateUI overwrite it and then forward it
     * through changeContent.
     */
    private var content = ""
    private var platform_phone = ""
    private var mOrder = Order()

    override fun onFirstVisibleToUser() {
        // Listeners and the support number are set up only when the application is CApplication;
        // onDestroy removes them under the same check.
        if (activity?.application is CApplication) {
            val application = activity?.application as CApplication
            application.addTripListener(this)
            application.addDriverLocationListener(this)
            application.let {
                // Scans every setting, so if several carry contactNumber the last one wins; with
                // none, the support button passes an empty string to callPhone.
                if (it.appSetting.isNotEmpty()) {
                    it.appSetting.forEach { setting ->
                        if (setting.keyStr == "contactNumber") {
                            platform_phone = setting.valueStr ?: ""
                        }
                    }
                }
            }
        }

        // Click handlers read mOrder when tapped, not when registered, so they see orders loaded
        // or updated later.
        requireView().findViewById<TextView>(R.id.tv_chat).setOnClickListener {

            val easemobId = mOrder.driverInfo?.easemobId ?: ""
            if (easemobId.isEmpty()) {
                return@setOnClickListener
            }

            requireActivity().startActivity<ChatActivity>("id" to easemobId)
        }
        requireView().findViewById<TextView>(R.id.tv_call_phone).setOnClickListener {
            // A non-empty secretPhone takes precedence over the driver's own number.
            if (mOrder.secretPhone.isNullOrEmpty()){
                val mobile = mOrder.driverInfo?.phone ?: ""
                if (mobile.isEmpty()) {
                    return@setOnClickListener
                }

                // With an area code the number is dialled in international form, e.g. areaNo 44
                // and mobile 7000 give +447000.
                if (mOrder.driverInfo?.areaNo.isNullOrEmpty()) {
                    ViewUtils.callPhone(this, mobile)
                } else {
                    val phoneNumber =
                        "+" + mOrder.driverInfo?.areaNo + mobile
                    ViewUtils.callPhone(this, phoneNumber)
                }
            }else{
                ViewUtils.callPhone(this, mOrder.secretPhone ?: "")
            }


        }

        requireView().findViewById<TextView>(R.id.tv_cancelRouter).setOnClickListener {

            // This panel can sit under either parent; the two checks are independent, so only the
            // matching parent acts.
            val main = parentFragment
            if (main is MainFragment) {
                main.cancelOrder()
            }
            if (parentFragment is RCTripDetailFragment) {
                (parentFragment as RCTripDetailFragment).cancelOrder()
            }
        }

        requireView().findViewById<TextView>(R.id.tv_shareRouter).setOnClickListener {
            // Sharing likewise goes to whichever parent hosts this fragment, and MainFragment
            // receives the order itself.
            val main = parentFragment
            if (main is MainFragment) {
                main.showShareDialog(mOrder)
            }
            if (parentFragment is RCTripDetailFragment) {
                (parentFragment as RCTripDetailFragment).shareOrder()
            }
        }

        requireView().findViewById<TextView>(R.id.tv_alarm).setOnClickListener {
            alarmCall()

        }
        requireView().findViewById<TextView>(R.id.tv_support).setOnClickListener {
            ViewUtils.callPhone(this, platform_phone)
        }

        // An Order passed as the data argument is used; otherwise an empty Order is set. If it has
        // no orderId, the order is fetched by the id argument, else it is rendered at once. With
        // neither argument nothing is fetched or drawn.
        mOrder = when (arguments?.containsKey("data")) {
            true -> arguments?.getSerializable("data") as Order
            else -> Order()
        }
        if (mOrder.orderId.isNullOrEmpty()) {
            if (arguments?.containsKey("id") == true) {
                getOrderInfo(arguments?.getString("id") ?: "")
            }
        } else {
            refreshOrderInfo(mOrder)
        }

        // Registered after the order is set, so a later CONNECTED state can reload it by orderId;
        // removal happens in onDestroy.
        NettyClient.getInstance().addConnectListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the unread-badge rule each time the screen returns.
        refreshChatCount()
    }

    /**
     * Entry point for a parent to push a newer order; it uses the same two-step render as a
     * successful fetch.
     */
    fun refreshOrderInfo(order: Order) {
        mOrder = order
        refreshStateUI()
        refreshDriverInfo()
    }

    private fun alarmCall() {
        // Without an order id no alarm request is sent and no loading state appears.
        if (mOrder.orderId.isNullOrEmpty()) {
            return
        }
        // Loading cannot be dismissed while the request runs; AlarmCallSubscriber places the call
        // only after the server accepts it.
        showLoading(cancelable = false)
        // The body is the raw map with the current position from CApplication, unlike the
        // toRequestBody bodies used by the other requests.
        ViewUtils.applySchedulers(
            ApiUrls.apiService.post(
                "alarm/call", mapOf(
                    "orderId" to mOrder.orderId!!,
                    "lat" to CApplication.lat.toString(),
                    "lon" to CApplication.lng.toString(),
                    "moduleId" to "4",
                    "currentLocation" to CApplication.currentLocation
                )
            )
        ).subscribe(AlarmCallSubscriber(true, this, this, this))
    }

    private fun refreshStateUI() {
        // All three tickers are cleared first, so at most one is pending after the new state is
        // applied and repeated calls never stack duplicates.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        // Time stamps are copied from the order; missing ones become empty strings, which the
        // tickers treat as zero elapsed time.
        waitTime = mOrder.waitTime ?: ""
        waitTimeDriver = mOrder.waitTimeDriver ?: ""
        beginTravelTime = mOrder.beginTravelTime ?: ""
        // States not listed here keep the previous content, which is still forwarded at the end.
        when (mOrder.state) {
            0, 2 -> {
                content = "正为您寻找代驾，已等待00:00"
                handler.sendEmptyMessage(0)
            }
            // States 3 and 4 show a placeholder at once; the free-cancel time response later
            // replaces it in the parent without touching content.
            3 -> {
                content = "等待代驾出发前往预约地点"
                getCancelFreeTime()
            }
            4 -> {
                content = "代驾已出发，距预约地点0.0公里，预计0分钟到达"
                getCancelFreeTime()
            }
            // Wait time and fee load asynchronously while ticker 1 starts at once with the current
            // waitMoney, so the first ticks can show the earlier fee until getWaitFee returns.
            5 -> {
                getDriverWaitingTime()
                content = "当前取消订单需支付一定的违约金"
                getWaitFee()
                //开启等待计费
                handler.sendEmptyMessage(1)
            }
            6 -> {
                content = "您已上车，等待代驾出发"
            }
            // The route is first searched from the departure point; later driver positions replace
            // that start point through onDriverLocationChange.
            7 -> {
                content = "已为您服务0分钟，累计行驶0公里"
                content = "距离目的地还有0.0公里，预计行驶0分钟"
                routePath(LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0))
                // 开启行驶ui更新
                handler.sendEmptyMessage(2)

            }
        }

        changeContent(content)
    }

    /**
     * Forwards a status text to whichever parent hosts this fragment; with any other parent it is
     * dropped.
     */
    private fun changeContent(content: String) {
        val main = parentFragment
        if (main is MainFragment) {
            main.changeTripStateContent(content)
        }
        if (parentFragment is RCTripDetailFragment) {
            (parentFragment as RCTripDetailFragment).changeContent(content)
        }
    }

    /**
     * Errors stay silent because showToast returns the false passed in; the result goes straight
     * to the parent through FreeCancelTimeSubscriber.
     */
    private fun getCancelFreeTime() {
        val orderId = mOrder.orderId ?: ""
        ViewUtils.applySchedulers(
            ApiUrls.apiService.post(
                "od/userOrder/getFreeCancelTime",
                mapOf("orderId" to orderId).toRequestBody()
            )
        ).subscribe(FreeCancelTimeSubscriber(false, this, this))
    }

    /**
     * Fills freeWaitMinutes and waitTime from the server; the response changes neither
     * waitTimeDriver, which the state-5 ticker reads, nor content.
     */
    private fun getDriverWaitingTime() {
        val orderId = mOrder.orderId ?: ""
        ViewUtils.applySchedulers(
            ApiUrls.apiService.post(
                "od/userOrder/getWaitTime",
                mapOf("orderId" to orderId).toRequestBody()
            )
        ).subscribe(WaitTimeSubscriber(false, this, this))
    }

    /**
     * An inner class, so onSuccess can write the fragment's fields directly; a null response
     * leaves them unchanged.
     */
    inner class WaitTimeSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView?,
        baseView: BaseView?
    ) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                freeWaitMinutes = JsonExt.getString(it, "freeWaitMinutes")
                waitTime = JsonExt.getString(it, "waitTime")
            }
        }

        override fun showToast(): Boolean {
            return handleErrors
        }

        /**
         * 显示错误
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)

        }
    }

    /**
     * Requested on entering state 5 and every 30 ticks of ticker 1; a success only updates
     * waitMoney, which the next tick displays.
     */
    private fun getWaitFee() {
        val orderId = mOrder.orderId ?: ""
        ViewUtils.applySchedulers(
            ApiUrls.apiService.post(
                "od/userOrder/getWaitFee",
                mapOf("orderId" to orderId).toRequestBody()
            )
        ).subscribe(WaitFeeSubscriber(false, this, this))
    }

    inner class WaitFeeSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView?,
        baseView: BaseView?
    ) : RespSubscriber<JsonObject>(baseView) {

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.let {
                waitMoney = JsonExt.getDouble(it, "waitFee")
            }
        }

        override fun showToast(): Boolean {
            return handleErrors
        }

        /**
         * 显示错误
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)

        }
    }

    /**
     * Each case rebuilds content and the shared changeContent call below forwards it; messages 0
     * and 1 re-post themselves, message 2 does not.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0 -> {
                // No search start time yet, so the counter shows 00:00 and 0s.
                if (waitTime.isEmpty()) {
                    content = String.format(
                        "正为您寻找车辆，已等待%02d:%02d",
                        0, 0
                    )
                    view?.findViewById<TextView>(R.id.tv_time)?.text = "0s"
                } else {
                    // Elapsed seconds since waitTime; a stamp 125 s ago yields 02:05 and 125s, and
                    // a stamp in the future is clamped to 0.
                    var seconds =
                        (System.currentTimeMillis() - DateUtils.parse(
                            waitTime,
                            "yyyy-MM-dd HH:mm:ss"
                        )) / 1000
                    if (seconds < 0) {
                        seconds = 0
                    }
                    content = String.format(
                        "正为您寻找车辆，已等待%02d:%02d",
                        seconds / 60,
                        seconds % 60
                    )
                    view?.findViewById<TextView>(R.id.tv_time)?.text = "${seconds}s"
                }

                // Re-posts itself each second until refreshStateUI, message 2 or onDestroyView
                // removes it.
                handler.sendEmptyMessageDelayed(0, 1000)
            }
            1 -> {
                // Incremented before the fee check, so fee requests fire at ticks 30, 60, 90 and
                // so on.
                waitCount++
                var total = ViewUtils.formatNumber(waitMoney)
                if (waitTimeDriver.isEmpty()) {
                    content = String.format("司机到达预约地点,已等待您%02d:%02d，等待费¥" + total, 0, 0)
                } else {
                    val longTime = DateUtils.parse(waitTimeDriver)
                    val calendar = Calendar.getInstance()

                    // Uses DateUtils.parse with its default pattern, unlike the explicit pattern
                    // above; negative gaps clamp to 0, and 200 s gives 03:20.
                    val seconds = ((calendar.timeInMillis - longTime) / 1000).coerceAtLeast(0L)
                    content =
                        String.format(
                            "司机到达预约地点,已等待您%02d:%02d，等待费¥" + total,
                            seconds / 60,
                            seconds % 60
                        )
                }

                handler.sendEmptyMessageDelayed(1, 1000)
                if (waitCount % 30 == 0) {
                    getWaitFee()
                }
            }
            // Runs once per send, so this text changes only when refreshStateUI posts message 2
            // again.
            2 -> {

                // Entering the driving phase stops the search and waiting tickers in case either
                // is still pending.
                handler.removeMessages(0)
                handler.removeMessages(1)
                if (beginTravelTime.isEmpty()) {
                    // 获取不到开始行驶的时间
                    content = "已为您服务0分钟，累计行驶0公里"
                } else {
                    val longTime =
                        DateUtils.parse(beginTravelTime)

                    val calendar = Calendar.getInstance()
                    // Minutes are whole, so 659 s shows 10; distance is mileCount in km with one
                    // decimal, so 4560 shows 4.6.
                    val seconds = (calendar.timeInMillis - longTime) / 1000
                    content =
                        String.format(
                            "已为您服务%s分钟，累计行驶%.1f公里",
                            (seconds / 60),
                            mileCount / 1000.00f
                        )
                }
            }
        }
        changeContent(content)
        // Returning true marks the message as handled.
        return true
    }

    private fun refreshDriverInfo() {
        // Without driverInfo or a view (e.g. on the back stack) nothing is updated. That check also
        // makes the driverInfo!! below non-null.
        if (mOrder.driverInfo == null || view == null) {
            return
        }

        // The remark row is shown only when the order carries a mark.
        if (mOrder.mark.isNullOrEmpty()) {
            ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_remark))
        } else {
           val  mark=requireView().findViewById<TextView>(R.id.tv_remark)
            ViewUtils.show(mark)
            mark.text=mOrder.mark

        }
        refreshChatCount()
        // Shows the first character of driverName followed by a fixed suffix.
        requireView().findViewById<TextView>(R.id.tv_name).text =
            "${mOrder.driverInfo?.driverName?.substring(0, 1)}师傅"
        requireView().findViewById<TextView>(R.id.tv_car_info).text =
            mOrder.driverInfo?.vehicleNo
        // The score is formatted with the ##0.0 pattern, so 5 becomes 5.0.
        requireView().findViewById<TextView>(R.id.tv_service_info).text =
            ViewUtils.formatNumber(mOrder.driverInfo?.avgServiceScore, "##0.0")
        requireView().findViewById<SimpleDraweeView>(R.id.img_driver_level)
            .setImageURI(mOrder.driverInfo!!.rankImgUrl)
        // Combines order count and driving years into one line, separated by two spaces.
        requireView().findViewById<TextView>(R.id.tv_orderNum).text =
            "${String.format(
                "%s单",
                mOrder.driverInfo?.orderCount
            )}  ${mOrder.driverInfo?.licenseDate}年驾龄"
    }


    /**
     * Type 1 also tells a MainFragment parent about the new destination; every other caller uses
     * the default 0.
     */
    private fun getOrderInfo(orderId: String, type: Int = 0) {
        ViewUtils.applySchedulers(
            ApiUrls.apiService.post(
                "od/userOrder/getOrderInfo",
                mapOf("orderId" to orderId).toRequestBody()
            )
        ).subscribe(OrderInfoSubscriber(true, this, this, type))
    }

    inner class OrderInfoSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView?,
        baseView: BaseView?,
        private val type: Int
    ) : RespSubscriber<Order>(baseView) {
        /**
         * Replaces the whole local order, then re-renders state and driver card as
         * refreshOrderInfo does; a null response changes nothing.
         */
        override fun onSuccess(resp: Order?, msg: String?) {
            resp?.let {
                mOrder = it
                refreshStateUI()
                refreshDriverInfo()
                if (type == 1) {
                    val main = parentFragment
                    if (main is MainFragment) {
                        main.onEndAddressChange(
                            LatLng(mOrder.destLat ?: 0.0, mOrder.destLon ?: 0.0),
                            mOrder.destAddress
                        )
                    }
                }
            }

        }

        override fun showToast(): Boolean {
            return handleErrors
        }

        /**
         * 显示错误
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    private fun refreshChatCount() {
        // A missing state counts as 0; from state 8 upward the unread count view is gone, and
        // nothing here shows it again.
        val state = mOrder.state ?: 0
        if (state >= 8) {
            ViewUtils.gone(requireView().findViewById<TextView>(R.id.tv_count))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Push events set the local state directly and re-render without waiting for a server round
     * trip.
     */
    override fun onDriverResponse(orderId: String) {
        mOrder.state = 3
        refreshStateUI()
        refreshDriverInfo()
    }

    override fun onGoStartAddress(orderId: String) {
        mOrder.state = 4
        refreshStateUI()
        // The driver card needs driverInfo; if it has not arrived yet, the full order is fetched,
        // which renders both parts again.
        if (mOrder.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun onArriveStartAddress(orderId: String) {
        mOrder.state = 5
        // Stamping arrival with the current time makes the waiting counter start at 00:00. The fee
        // and tick count are zeroed before refreshStateUI starts ticker 1 and the first fee
        // request.
        mOrder.waitTimeDriver =
            DateUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
        waitMoney = 0.0
        waitCount = 0
        refreshStateUI()
        if (mOrder.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun passengerInCar(orderId: String) {
        mOrder.state = 6
        refreshStateUI()
        if (mOrder.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun startTrip(orderId: String) {
        mOrder.state = 7
        // A local start time makes the driving text count minutes from this push.
        mOrder.beginTravelTime = DateUtils.format(
            System.currentTimeMillis(),
            "yyyy-MM-dd HH:mm:ss"
        )
        refreshStateUI()
        if (mOrder.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun changeTrip(orderId: String) {
        // A route change reloads the order with type 1, so the parent also learns the new
        // destination.
        getOrderInfo(orderId, 1)
    }

    override fun finishTrip(orderId: String) {
        // Only stops further route searches in routePath and re-checks the badge; state and
        // tickers are left as they are.
        isfinishTrip=true
        refreshChatCount()
    }


    override fun orderCanceled(orderId: String, code: Int) {
    }

    /**
     * Pending ticks are dropped with the view, until the next refreshStateUI.
     */
    override fun onDestroyView() {
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
        super.onDestroyView()
    }

    /**
     * Listener removal mirrors onFirstVisibleToUser and runs under the same application check.
     */
    override fun onDestroy() {
        super.onDestroy()
        NettyClient.getInstance().removeConnectListener(this)
        if (activity?.application is CApplication) {
            val application = activity?.application as CApplication
            application.removeTripListener(this)
            application.removeDriverLocationListener(this)
        }
    }

    override fun onDriverLocationChange(json: JSONObject) {

        val lat = json.optDouble("lat")
        val lon = json.optDouble("lon")
        // Only states 4, 6 and 7 re-plan the route from the driver's position; other states ignore
        // the push.
        when (mOrder.state) {
            4, 6 -> routePath(LatLonPoint(lat, lon))
            7 -> {
                routePath(LatLonPoint(lat, lon))
                // The cumulative distance is stored for the next state-7 tick, which reads it as
                // metres.
                mileCount = json.optDouble("addUpMeter")
            }
        }

    }


    /**
     * Plans a driving route on an IO thread and delivers it on the main thread, feeding the
     * parent's map overlay, the driver marker and the status text.
     */
    private fun routePath(startPoint: LatLonPoint) {
        if (isfinishTrip) {
            return
        }
        val search = RouteSearch(context)
       // State 4 routes to the departure point and every other state to the destination; missing
       // coordinates become 0.0.
       val  endPoint= when(mOrder.state){
4->  LatLonPoint(mOrder.depLat ?: 0.0, mOrder.depLon ?: 0.0)
        else ->  LatLonPoint(mOrder.destLat ?: 0.0, mOrder.destLon ?: 0.0)
        }

       val  fromAndTo = RouteSearch.FromAndTo(startPoint, endPoint)
        val query = RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "")

        ViewUtils.observeMain(
            ViewUtils.subscribeIo(Flowable.just(query))
                .flatMap(
                    Function<RouteSearch.DriveRouteQuery, Flowable<DriveRouteResult>> {
                        // calculateDriveRoute blocks, hence the IO scheduler; a null result and
                        // any thrown exception both become stream errors.
                        try {
                            val routeResult = search.calculateDriveRoute(query)
                            return@Function if (routeResult != null) Flowable.just(routeResult) else Flowable.error<DriveRouteResult>(
                                ApiException(
                                    -1, "路径规划出错"
                                )
                            )
                        } catch (e: Exception) {
                            return@Function Flowable.error<DriveRouteResult>(e)
                        }
                    }
                )
        )
            .subscribeWith(object : DisposableSubscriber<DriveRouteResult>() {
                override fun onNext(driveRouteResult: DriveRouteResult?) {
                    // Only the first returned path is used; an empty path list leaves the map and
                    // text untouched.
                    if (driveRouteResult != null && driveRouteResult.getPaths() != null) {
                        if (driveRouteResult.paths.size > 0) {
                            val drivePath = driveRouteResult.paths[0]
                            val dist = drivePath.distance
                            val dur = drivePath.duration
                            when(mOrder.state){
                                // Distance in km and whole minutes, so 2340 m and 450 s read 2.3
                                // km and 7 minutes.
                                4 ->  content =String.format("司机已出发，距预约地点%.1f公里，预计%d分钟到达",
                                    dist / 1000f, dur / 60
                                )
                               else-> content = String.format("距离目的地还有%.1f公里，预计行驶%d分钟",
                                   dist / 1000f, dur / 60
                               )
                            }

                            // Overlay and marker go to whichever parent is present, and the marker
                            // label is the same text forwarded below.
                            val main = parentFragment
                            if (main is MainFragment) {
                                main.drawDriveOverlay(drivePath, startPoint, endPoint)
                            }
                            if (parentFragment is RCTripDetailFragment) {
                                (parentFragment as RCTripDetailFragment).drawDriveOverlay(drivePath, startPoint, endPoint)
                            }

                            if (main is MainFragment) {
                                main.drawDriverLocation(
                                    LatLng(startPoint.latitude, startPoint.longitude),
                                    mOrder.driverInfo?.avatar,
                                    content
                                )
                            }

                            if (parentFragment is RCTripDetailFragment) {
                                (parentFragment as RCTripDetailFragment).drawDriverLocation(
                                    LatLng(startPoint.latitude, startPoint.longitude),
                                    mOrder.driverInfo?.avatar,
                                    content
                                )
                            }
                            changeContent(content)
                        }
                    }
                }

                // Route failures are only printed; the previous overlay and text stay.
                override fun onError(t: Throwable?) {
                    t?.printStackTrace()

                }

                override fun onComplete() {
                }
            }).apply {
                ViewUtils.addDisposable(this, this@RCTripDriverInfoFragment)
            }
    }

    override fun onConnectStateChanged(state: State?) {
        // Any reconnect reloads the order so the local copy matches the server again; without an
        // orderId nothing happens.
        if (state == State.CONNECTED) {
            mOrder.orderId?.let {
                getOrderInfo(it)
            }
        }
    }

    inner class FreeCancelTimeSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView?,
        baseView: BaseView?
    ) : RespSubscriber<String>(baseView) {
        /**
         * The formatted time goes to the parent directly and is not stored in content, so the next
         * status update overwrites it.
         */
        override fun onSuccess(resp: String?, msg: String?) {
            resp?.let {
                changeContent(it.parseCNTime() + " " + "前可免责取消订单")
            }

        }

        override fun showToast(): Boolean {
            return handleErrors
        }

        /**
         * 显示错误
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)

        }
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // The badge check touches views, so it is posted to the UI thread.
        requireActivity().runOnUiThread {
            refreshChatCount()
        }
    }
    /**
     * Nested, not inner, so it takes the fragment explicitly; it dials the fixed number only when
     * the alarm request succeeds, and errors are toasted because handleErrors is true.
     */
    class AlarmCallSubscriber(
        private val handleErrors: Boolean,
        private val view: BaseView?,
        baseView: BaseView?,
        private val fragment: RCTripDriverInfoFragment

    ) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            ViewUtils.callPhone(fragment,"110")
        }

        override fun showToast(): Boolean {
            return handleErrors
        }

        /**
         * 显示错误
         *
         * @param code 错误码
         * @param msg  错误信息
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)

        }
    }
}
