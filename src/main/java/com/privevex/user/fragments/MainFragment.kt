/*
 * Drives the home map screen of a ride-booking flow. It hosts an AMap map whose centre is turned
 * into a nearby place name through POI search, and that name is passed to the bottom child
 * fragment and to any registered OnAddressChangeListener. Picking a start and an end moves the
 * screen from idle into a calling flow, tracked by isBackMode and callState. Each step swaps the
 * child fragment in fl_bottom and redraws the start, end and route overlays. Driver and trip
 * events come in through the listeners registered on CApplication, and resetUI is the single path
 * back to the idle map.
 */
package com.privevex.user.fragments

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.util.Log
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.disposeBy
import cn.kt.baselib.utils.hideView
import cn.kt.baselib.utils.invisibleView
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.showView
import cn.map.amaplib.overlay.DrivingRouteOverlay
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import cn.zmyf.netty.State
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CustomMapStyleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.district.DistrictResult
import com.amap.api.services.district.DistrictSearch
import com.amap.api.services.district.DistrictSearchQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.route.DrivePath
import com.amap.api.services.route.DriveRouteResult
import com.privevex.user.api.ApiUrls
import cn.kt.baselib.net.DataSubscriber
import com.privevex.user.api.ViewSubscriber
import com.privevex.user.application.CApplication
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.Banner
import com.privevex.user.models.CallOrderBody
import com.privevex.user.models.City
import com.privevex.user.models.NearbyDriver
import com.privevex.user.models.Order
import com.privevex.user.models.UnfinishedOrder
import com.privevex.user.ui.CityActivity
import com.privevex.user.ui.MainActivity
import com.privevex.user.ui.common.dialog.ShareTripDialog
import com.privevex.user.ui.common.listener.DriverResponseListener
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.ui.express_car.address.ECAddressFragment
import com.privevex.user.ui.express_car.fragments.ECConfirmFragment
import com.privevex.user.ui.express_car.address.TripBottomFragment as ECTripBottomFragment
import com.privevex.user.ui.replace_car.fragments.RCAddressFragment
import com.privevex.user.ui.replace_car.fragments.RCConfirmFragment
import com.privevex.user.ui.replace_car.fragments.RCTripBottomFragment
import com.privevex.user.ui.replace_car.fragments.RCTripDriverInfoFragment
import com.privevex.user.ui.taxi.TripSafeCenterActivity
import com.privevex.user.ui.taxi.trip.TaxiAddressFragment
import com.privevex.user.ui.taxi.fragments.TaxiConfirmFragment
import com.privevex.user.ui.taxi.fragments.TCTripBottomFragment as TaxiTripBottomFragment
import com.privevex.user.ui.user.BuyDeductionActivity
import com.privevex.user.ui.user.LoginActivity
import com.privevex.user.ui.user.MessageCenterActivity
import com.privevex.user.ui.user.RecommendFriendsActivity
import com.privevex.user.utils.CityCache
import com.privevex.user.utils.checkPermissionByOps
import com.privevex.user.utils.confirmCancel
import com.privevex.user.utils.StatusBarHelper
import com.privevex.user.utils.toRequestBody
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.fragment_main.*
import org.jetbrains.anko.find
import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments
import java.util.ArrayList

/**
 * The listener interfaces are wired in three places: NettyClient and the broadcast receiver in
 * onFirstVisibleToUser, the location and trip listeners on CApplication in the same method, and
 * the driver-response listener only once an order is waiting (onWaitResponse). Each is removed
 * again in resetUI, onDestroyView or onDestroy.
 */
class MainFragment : BaseFragment(),
        OnConnectListener,
        AMapLocationListener,
        TripListener, DriverResponseListener {


    /**
     * Resolved on first use from the map view. Every access in this class happens after
     * onFirstVisibleToUser has started using mMapView.
     */
    private val aMap: AMap by lazy { mMapView.map }

    /**
     * Lazy, so the same receiver instance is registered in onFirstVisibleToUser and unregistered
     * in onDestroy; a fresh object each time could not be unregistered.
     */
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the refresh-cities action with a "data" extra is handled. The extra
                // replaces mCities wholesale rather than being merged into it.
                if (intent?.action == ".action.refresh_cities" && intent.hasExtra("data")) {
                    val cs = intent.getSerializableExtra("data") as List<City>
                    mCities.clear()
                    mCities.addAll(cs)
                }
            }
        }
    }

    private var drivingRouteOverlay: DrivingRouteOverlay? = null


    /**
     * Set just before a camera move that the code itself causes after an address was chosen. The
     * next onCameraChangeFinish clears it and skips the POI lookup, so the chosen address is not
     * overwritten by a reverse lookup of the same spot.
     */
    private var isChangeMapBySelectAddress = false
    private var isFirst = true
    private var needGoLocation: Boolean = false  // 是否需要重新定位
    private var unfinishedOrder: UnfinishedOrder? = null
    private var smoothMarker: MovingPointOverlay? = null
    private var searchDis: DisposableSubscriber<PoiResult>? = null
    private var routeDisposable: DisposableSubscriber<DriveRouteResult>? = null
    /**
     * Current map centre or location fix. It is assigned by camera moves, location fixes and
     * onStartAddressChange, and must be set before drawPins reads it, since a lateinit property
     * throws when read unassigned.
     */
    private lateinit var latLng: LatLng
    private var nearbyDriver: NearbyDriver? = null
    /**
     * The saved instance state from onCreate, kept so that mMapView.onCreate can receive it later,
     * in onFirstVisibleToUser, where the map view is first set up.
     */
    private var bundle: Bundle? = null
    private var pinMarker: Marker? = null
    private var myLoactionMarker: Marker? = null
    /**
     * AdCode forwarded to every OnAddressChangeListener. It is refreshed from CApplication.adCode
     * on each finished camera move, and overridden by the departure adCode when a start address is
     * picked.
     */
    private var depAdCode: String? = null
    private var homeAd: Banner? = null
    private var startMarker: Marker? = null
    private var endMarker: Marker? = null
    private var mDriverMarker: Marker? = null
    private var mPolyline: Polyline? = null
    private var driverLatLng: LatLng? = null
    private var startLatLng: LatLng? = null
    private var endLatLng: LatLng? = null
    private var startName: String? = null
    private var endName: String? = null
    private val defaultZoom = 17f
    private val mCities = ArrayList<City>()
    private var mLocCity = ""
    private var selectCity = ""
    private var selectCityId = ""
    /**
     * Cleared only when the banner request returns no data. resetUI then leaves tv_home_tip hidden
     * instead of re-showing it.
     */
    private var showAd = true
    /**
     * Listeners that receive both the "..." placeholder and the resolved address from getPoi.
     * Duplicates are refused by addOnCameraChangeListener.
     */
    private val cameraChangeListeners = ArrayList<OnAddressChangeListener>()
    private val nearbyDrivers = ArrayList<NearbyDriver>()
    private val driversMarkers = ArrayList<Marker>()
    private var orderNo: String = ""
    private var orderId: String = ""
    private var mDriverId: String = ""
    /**
     * Progress of the current call: -1 idle (resetUI), 0 confirming (onConfirmCall), 1 waiting for
     * a driver (onWaitResponse), 2 driver responded, 3 driver heading to the start, 4 driver
     * arrived, 5 passenger in car, 6 trip running.
     */
    private var callState = -1
    /**
     * Selected service tab. 0 is tvECar, 1 is tvTaxi and any other value is tvRCar. It picks both
     * the child fragment classes and the API path prefix (ec, tc or od).
     */
    private var currentMode = 2
    /**
     * True from changeBackMode until resetUI. While set, the top-left button acts as back, camera
     * moves do no address lookup and location fixes no longer change the city.
     */
    var isBackMode = false

    interface OnAddressChangeListener {
        fun onAddressChange(address: String, latLng: LatLng, cityName: String, cityId: String, adCode: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = savedInstanceState
    }

    override fun contentViewId(): Int = R.layout.fragment_main

    override fun onFirstVisibleToUser() {
        com.gyf.barlibrary.ImmersionBar.with(this).titleBar(rl_title).statusBarDarkFont(true).init()

        NettyClient.getInstance().addOnConnectListener(this)
        // The filter action matches the string checked in onReceive, so only city-list refreshes
        // reach the receiver.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadcastReceiver, IntentFilter(".action.refresh_cities"))
        // The map view gets its onCreate here, on first visibility, rather than in the fragment's
        // onCreate. The saved bundle is carried over through the bundle field.
        mMapView.onCreate(bundle)

        selectCity = getString(R.string.str_default_city)
        tv_title.text = selectCity
        ViewCompat.setElevation(rlTypes, dip(4).toFloat())

        depAdCode = CApplication.adCode
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false  // 禁止旋转
        aMap.uiSettings.isTiltGesturesEnabled = false    // 禁止倾斜
        aMap.uiSettings.setZoomInByScreenCenter(true)
        aMap.uiSettings.setGestureScaleByMapCenter(true)
        // Start at defaultZoom (17). resetUI later returns to the same level.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))

        tv_home_me.setOnClickListener {
            // In back mode this button has the back icon set by changeBackMode, so it leaves the
            // call flow. Otherwise it opens the drawer after the login check.
            if (isBackMode) { // 重置UI
                resetUI()
            } else {
                checkLogin {
                    isMainAct { it.openDrawer() }
                }
            }
        }

        tv_home_msg.setOnClickListener {
            if (!isBackMode) {
                checkLogin {
                    startActivity<MessageCenterActivity>()
                }
            }
        }
        tv_title.setOnClickListener {
            if (!isBackMode) {
                chooseOpenCity()
            }
        }

        tv_home_tip.setOnClickListener {
            homeAd?.let {
                when (it.urlType) {

                    1, 2 -> {
                        // Type 1 treats urlHtml as a path under ApiUrls.baseUrl, and type 2 uses
                        // it as a full URL. The ?: "" turns a null urlHtml into an empty string in
                        // the type 2 branch only.
                        val url = if (it.urlType == 1) ApiUrls.baseUrl + it.urlHtml else it.urlHtml
                                ?: ""
                        startActivity<WebViewActivity>("url" to url, "title" to it.title)
                    }
                    3 -> {  // 购买抵扣
                        checkLogin {
                            startActivity<BuyDeductionActivity>()
                        }
                    }
                    4 -> {  // 邀请好友
                        checkLogin {
                            startActivity<RecommendFriendsActivity>()
                        }
                    }

                }
            }

        }

        //  地图移动监听，获取地址
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // Runs once a camera move ends. The two early returns skip the lookup during a call
            // and for the one move flagged by isChangeMapBySelectAddress.
            override fun onCameraChangeFinish(position: CameraPosition?) {
                if (isBackMode) {
                    return
                }
                if (isChangeMapBySelectAddress) {
                    isChangeMapBySelectAddress = false
                    return
                }

                // Each finished user drag re-resolves the address under the centre and refreshes
                // the pickup-time text.
                position?.target?.let { target ->
                    depAdCode = CApplication.adCode
                    getPoi(target)
                    drawPins()
                }
            }

            // While the camera is moving, only latLng follows the centre. The lookup waits for
            // onCameraChangeFinish, so dragging does not fire a search per frame.
            override fun onCameraChange(position: CameraPosition?) {
                if (isBackMode) {
                    return
                }
                if (isChangeMapBySelectAddress) {
                    return
                }
                position?.target?.let { target ->
                    latLng = target
                }
            }
        })

        tv_my_location.setOnClickListener {
            if (isBackMode) {
                // In states 0 and 1 both endpoints are on screen, so the button re-fits them. In
                // any other state it requests a fresh location fix.
                if (callState == 0 || callState == 1) {
                    changeMapBounds(startLatLng, endLatLng)
                } else {
                    requestLocation()
                }
            } else {
                requestLocation()
            }
        }

        tv_trip_alarm.setOnClickListener { }


        tv_trip_share.setOnClickListener {
            // 行程安全中心
            unfinishedOrder?.let { o ->
                orderId = o.id.toString()
            }
            startActivityForResult<TripSafeCenterActivity>(17, Pair("id", orderId), Pair("mode", currentMode))
        }

        // currentMode is still 2 here, so the first bottom panel is RCAddressFragment. That
        // matches the tab selection made further down.
        changeFragment(0)

        (activity?.application as? CApplication)?.apply {
            // Location fixes arrive in onLocationChanged, which stops location again after the
            // first fix, so startLocation2 acts as a one-shot request.
            this.addLocationListener(this@MainFragment)
            this.startLocation2()
            this.addTripListener(this@MainFragment)
        }

        tvECar.setOnClickListener {
            // Tapping the tab that is already selected does nothing, so the bottom fragment is not
            // rebuilt.
            if (it.isSelected)
                return@setOnClickListener

            tvTaxi.isSelected = false
            tvRCar.isSelected = false
            tvECar.isSelected = true

            currentMode = 0

            changeFragment(0)

            getPoi(aMap.cameraPosition.target)

            // The unfinished-order shortcut is re-shown only when the order's type equals 0, the
            // mode this tab selects.
            if (unfinishedOrder != null) {
                if (unfinishedOrder?.type == currentMode) {
                    showView(tv_unfinish_order)
                }
            }
        }
        tvTaxi.setOnClickListener {
            if (it.isSelected)
                return@setOnClickListener

            tvTaxi.isSelected = true
            tvECar.isSelected = false
            tvRCar.isSelected = false

            currentMode = 1
            changeFragment(0)
            getPoi(aMap.cameraPosition.target)
        }

        // 查看未完成订单
        tv_unfinish_order.setOnClickListener {
            unfinishedOrder?.run {
                showLoading("获取订单详情中...", false)
                // Type 1 makes getOrderDetail open the share dialog once the order arrives. The
                // order's own type picks the API prefix, not the selected tab.
                getOrderDetail(this.id ?: "", this.type ?: 0, 1)
            }
        }

        tv_home_sc.setOnClickListener { }



        // Unlike the other two tabs, this one goes through switchMode.
        tvRCar.setOnClickListener { if (!it.isSelected) switchMode(2) }

        // Initial selection matches the starting currentMode of 2.
        tvTaxi.isSelected = false
        tvECar.isSelected = false
        tvRCar.isSelected = true

        getTopAd()
        getServiceOrder()
    }

    /** The designated-driver tab (mode 2, the default). */
    private fun switchMode(mode: Int) {
        // The list order matches the mode numbers, so the view at index mode is the only one
        // selected. For example, switchMode(2) leaves only tvRCar selected.
        listOf(tvECar, tvTaxi, tvRCar).forEachIndexed { i, v -> v.isSelected = i == mode }
        currentMode = mode
        changeFragment(0)
        // Re-resolving the current centre makes the new address fragment get an address through
        // the listeners.
        getPoi(aMap.cameraPosition.target)
    }

    private fun requestLocation() {
        RxPermissions(activity!!)
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe {
                    if (it) {
                        val ctx = context
                        // The second check goes through checkPermissionByOps, so a grant reported
                        // by RxPermissions alone does not start location. Either failure shows the
                        // same toast.
                        if (ctx != null && ctx.checkPermissionByOps(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            (activity?.application as? CApplication)?.apply {
                                this.startLocation2()
                            }
                        } else {
                            toast("请先开启定位权限")
                        }
                    } else {
                        toast("请先开启定位权限")
                    }
                }.disposeBy(this)
    }


    private fun initAMapStyle() {
        val style = Flowable.just("").flatMap {
            Flowable.just(requireNotNull(context).assets.open("style.data").use { it.readBytes() })
        }
        val styleExtra = Flowable.just("").flatMap {
            Flowable.just(requireNotNull(context).assets.open("style_extra.data").use { it.readBytes() })
        }
        Flowable.zip(style, styleExtra, BiFunction<ByteArray, ByteArray, String> { styleData, styleExtraData ->
            aMap.setCustomMapStyle(CustomMapStyleOptions()
                    .setEnable(true)
                    .setStyleData(styleData)
                    .setStyleExtraData(styleExtraData))
            ""
        }).ioScheduler()
                .subscribe()
    }


    private fun getOpenCity() {
        ApiUrls.apiService.post("common/cityList")
                .defaultScheduler()
                .subscribe(object : DataSubscriber<ArrayList<City>>(true, this@MainFragment) {
                    override fun onSuccess(data: ArrayList<City>?) {
                        mCities.clear()
                        data?.let { mCities.addAll(it) }
                    }
                })
    }


    private fun checkLogin(next: () -> Unit) {
        // An empty or missing userId in the default MMKV store counts as logged out. The login
        // screen opens with request code 41, and next is not run, neither now nor when the login
        // result arrives.
        if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
            startActivityForResult<LoginActivity>(41)
            return
        }
        next()
    }


    /**
     * type picks the stage and currentMode picks the service. 0 is the address panel, 1 the
     * confirm panel, 2 the trip bottom panel, and any other type the driver-info panel, which is
     * the same for all modes. Each call replaces whatever sits in fl_bottom under the tag
     * "bottom".
     */
    private fun changeFragment(type: Int, bundle: Bundle? = null) {
        val f: Fragment = when (type) {
            0 -> {
                when (currentMode) {
                    0 -> ECAddressFragment()
                    1 -> TaxiAddressFragment()
                    else -> RCAddressFragment()
                }
            }
            1 -> {
                when (currentMode) {
                    0 -> ECConfirmFragment()
                    1 -> TaxiConfirmFragment()
                    else -> RCConfirmFragment()
                }
            }
            2 -> {
                when (currentMode) {
                    0 -> ECTripBottomFragment()
                    1 -> TaxiTripBottomFragment()
                    else -> RCTripBottomFragment()
                }
            }
            else -> RCTripDriverInfoFragment()
        }
        // Arguments are set only when given. Callers pass the CallOrderBody as "data" for type 1
        // and the order id as "id" for types 2 and 3.
        if (bundle != null)
            f.arguments = bundle
        f.userVisibleHint = true
        childFragmentManager.beginTransaction()
                .replace(R.id.fl_bottom, f, "bottom")
                .commitAllowingStateLoss()
    }

    private fun drawPin() {
        if (pinMarker == null) {
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromView(layoutInflater.inflate(R.layout.view_map_here_pin, null)))
            options.position(latLng)
            pinMarker = aMap.addMarker(options)
        } else {
            pinMarker?.position = latLng
        }
        pinMarker?.isClickable = false
    }

    private fun drawPins() {
        // Nothing is shown until getNearbyDrivers has stored a driver. Until then the previous
        // text stays.
        nearbyDriver?.run {
            val lat = this.lat?.toDouble() ?: 0.0
            val lng = this.lon?.toDouble() ?: 0.0
            // The value returned by getDistance is treated here as metres between the first nearby
            // driver and the current map centre.
            val meter = getDistance(lat, lng, latLng.latitude, latLng.longitude)
            // Metres divided by 1000 give kilometres, divided by 10 give hours at the assumed
            // speed, and times 60 give minutes. For example, 2500 m gives 2.5 / 10 * 60 = 15. That
            // value goes through StatusBarHelper.roundUpToInt before being formatted into the
            // text.
            val km = meter / 1000 / 10 * 60 // 默认时速 10km/h
            tv_content?.text = String.format("大概%s分钟  从这里出发", StatusBarHelper.roundUpToInt(km))
        }

    }

    private fun drawMyLocation(latLng: LatLng) {
        // The marker is created once and then only moved. resetUI nulls the reference after
        // aMap.clear so the next call creates a new one.
        if (myLoactionMarker == null) {
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_my_loaction_marker))
            options.position(latLng)
            myLoactionMarker = aMap.addMarker(options)
        } else {
            myLoactionMarker?.position = latLng
        }
        myLoactionMarker?.isClickable = false
    }

    private fun getNearbyDrivers(latLng: LatLng, cityId: String) {
        // The path prefix follows currentMode: ec for 0, tc for 1, od otherwise. The same pattern
        // is used for the order-info and cancel endpoints.
        val api = when (currentMode) {
            0 -> "ec/userOrder/nearDrivers"
            1 -> "tc/userOrder/nearDrivers"
            else -> "od/userOrder/nearDrivers"
        }
        // The city id is sent as given and may be empty when no city id has been resolved yet.
        // Coordinates are sent as decimal strings.
        val map = mapOf(
                Pair("cityId", cityId),
                Pair("lat", latLng.latitude.toString()),
                Pair("lon", latLng.longitude.toString())
        )
        ApiUrls.apiService.get(api, map)
                .defaultScheduler()
                .subscribe(object : DataSubscriber<ArrayList<NearbyDriver>>(true, this@MainFragment) {
                    override fun onSuccess(data: ArrayList<NearbyDriver>?) {
                        drawNearbyDriver(data)
                    }
                })
    }

    private fun drawNearbyDriver(drivers: ArrayList<NearbyDriver>?) {
        drivers?.apply {
            // An empty list returns early, so nearbyDriver keeps the previous driver and the
            // pickup-time text is not cleared.
            if (this.size <= 0)
                return
        }

        drivers?.let {

            // Only the first driver in the response is used for the estimate.
            nearbyDriver = it[0]
            drawPins()

        }
    }

    private fun drawNearbyDrivers(drivers: ArrayList<NearbyDriver>) {
        clearDriverMarkers()
        drivers.forEach {
            val options = MarkerOptions()
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.replace_car_icon))
            options.position(LatLng(it.lat?.toDouble() ?: 0.0, it.lon?.toDouble() ?: 0.0))
            options.anchor(0.5f, 0.75f)
            val marker = aMap.addMarker(options)
            marker.isClickable = false
            driversMarkers.add(marker)
        }
        nearbyDrivers.addAll(drivers)
        pinMarker?.setToTop()
    }

    fun initDriverMaker(uri: String? = "", content: String? = "") {
        val options = MarkerOptions()
        options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.replace_car_icon))
        options.anchor(0.5f, 0.75f)
        mDriverMarker = aMap.addMarker(options)
        mDriverMarker?.isClickable = false
        smoothMarker = MovingPointOverlay(aMap, mDriverMarker)
    }

    /**
     * The first position given only places nothing and stores itself, since a single point cannot
     * be animated. Each later call moves the marker from the previous position to the new one. For
     * example, A gives points [A] and no move, then B gives [A, B] and a smooth move.
     */
    fun drawDriverLocation(latLng: LatLng, uri: String? = "", content: String? = "") {
        if (mDriverMarker == null) {
            initDriverMaker(uri, content)
        }
        val points = ArrayList<LatLng>()
        driverLatLng?.apply {
            points.add(this)
        }

        points.add(latLng)

        // Stored before the move starts, so the next update animates from this point. resetUI
        // clears it so a new trip does not start from an old position.
        driverLatLng = latLng
        if (points.size > 1) {
            smoothMarker?.setPoints(points)
            smoothMarker?.setTotalDuration(2)  //设置车辆平滑移动时间
            smoothMarker?.startSmoothMove()
        }
    }

    private fun clearDriverMarkers() {
        nearbyDrivers.clear()
        // Markers are destroyed on the map and their references dropped. nearbyDrivers is emptied
        // first, so drawStartMarker falls back to the plain start name afterwards.
        driversMarkers.forEach {
            it.destroy()
        }
        driversMarkers.clear()
    }


    private fun moveMapToCity(city: String?) {
        val districtSearch = DistrictSearch(context)
        val query = DistrictSearchQuery()
        query.keywords = city
        districtSearch.query = query

        // searchDistrict is AMap's blocking district search, so it runs inside the Flowable chain
        // after ioScheduler.
        Flowable.just(districtSearch)
                .ioScheduler()
                .flatMap {
                    Flowable.just(it.searchDistrict())
                }
                .defaultScheduler()
                .subscribe(object : ViewSubscriber<DistrictResult>(this@MainFragment) {

                    override fun onNext(t: DistrictResult) {
                        // Only the first matching district's centre is used. No match leaves the
                        // camera where it is.
                        if (t.district != null && t.district.isNotEmpty()) {
                            val point = t.district[0].center
                            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(point.latitude, point.longitude)))
                        }
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()

        if (needGoLocation) {
            needGoLocation = false
            if (CApplication.lat != 0.0 && CApplication.lon != 0.0) {
                val latLng = LatLng(CApplication.lat, CApplication.lon)
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
            } else {
                // 定位服务
                (activity?.application as? CApplication)?.apply {
                    this.startLocation2()
                }
            }
        }

        getChatUnReadMsgCount()
        // && binds tighter than ||, so the unfinished order is refreshed whenever not in back
        // mode, or in back mode with callState below 1. For example, callState 0 refreshes and
        // callState 2 does not.
        if (!isBackMode || callState < 1 && isBackMode) {
            getServiceOrder()
        }
    }

    private fun getChatUnReadMsgCount() {
        // 未读消息统计
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // A logged-out user, and anyone in the calling flow, sees no unread badge, and no request
        // is made.
        if (userId.isNullOrEmpty()) {
            hideView(tv_msg_state)
            return
        }
        if (isBackMode) {
            hideView(tv_msg_state)
            // 当前在行程中，不显示未读数量
            return
        }
        ApiUrls.apiService.post("message/isTip", mapOf(Pair("userId", userId)).toRequestBody())
                .defaultScheduler()
                .subscribe(object : DataSubscriber<Boolean>(false, this@MainFragment) {
                    override fun onSuccess(data: Boolean?) {
                        if (data == true) {
                            showView(tv_msg_state)
                            checkMsgState()
                        } else {
                            hideView(tv_msg_state)
                        }
                    }
                })

    }

    private fun getServiceOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            hideView(tv_unfinish_order)
            return
        }
        // The previous unfinished order is dropped before the request, so a failed request leaves
        // none instead of a stale one.
        unfinishedOrder = null
        ApiUrls.apiService.post("home/getServiceOrderList", mapOf(Pair("userId", userId)).toRequestBody())
                .defaultScheduler()
                .subscribe(object : DataSubscriber<UnfinishedOrder>(false, this@MainFragment) {
                    override fun onSuccess(data: UnfinishedOrder?) {
                        unfinishedOrder = data
                        if (data == null) {
                            hideView(tv_unfinish_order)
                        } else {
                            showView(tv_unfinish_order)
                        }
                    }
                })

    }

    private fun getTopAd() {
        ApiUrls.apiService.post("home/bannerAdsList")
                .defaultScheduler()
                .subscribe(object : DataSubscriber<Banner>(true, this@MainFragment) {
                    override fun onSuccess(data: Banner?) {
                        if (data == null) {
                            homeAd = null
                            // showAd stays false after a null banner, and resetUI uses it to keep
                            // tv_home_tip hidden.
                            showAd = false
                            hideView(tv_home_tip)
                            return
                        }
                        homeAd = data
                        changeTripStateContent(data.title ?: "")
                        showView(tv_home_tip)
                    }
                })
    }

    fun changeTripStateContent(content: String) {
        tv_home_tip.text = content
    }

    private fun checkMsgState() {
        if (isBackMode) {
            hideView(tv_msg_state)
            return
        }
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
    }

    private fun getPoi(latLng: LatLng) {
        // An earlier POI search that has not finished is disposed, so its late result cannot
        // overwrite the address for the newer centre.
        if (searchDis != null && !searchDis!!.isDisposed) {
            searchDis?.dispose()
        }

        // Listeners first get "..." as a placeholder while the search runs. The copy of the list
        // lets a listener add or remove itself during the callback without disturbing the
        // iteration.
        ArrayList(cameraChangeListeners).forEach {
            it.onAddressChange("...", latLng, selectCity, selectCityId, depAdCode!!)
        }

        // 周边搜索
        val query = PoiSearch.Query("", "150000|120000|100000|070000|060000|050000|010000", selectCity)
        // At most 10 POIs within 1000 metres of the centre are fetched, limited to the listed type
        // codes and to selectCity.
        query.pageSize = 10
        val poiSearch = PoiSearch(context, query)
        poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latLng.latitude, latLng.longitude), 1000)
        searchDis = object : DisposableSubscriber<PoiResult>() {
            override fun onNext(result: PoiResult?) {
                val address: String
                // With no POIs the address becomes the unknown-location text and selectCity is
                // kept. Otherwise the list is sorted by distance and the nearest POI supplies both
                // the address and the city.
                if (result?.pois.isNullOrEmpty()) {
                    address = "未知位置"
                } else {
                    val pois = result!!.pois
                    pois.sortBy { poi -> poi.distance }
                    address = result.pois[0].title
                    selectCity = result.pois[0].cityName
                }
                if (selectCity.isNotEmpty()) {
                    tv_title.text = selectCity
                }

                // The resolved place becomes the trip's start, which drawStartMarker and
                // routeSearch read later.
                startName = address
                startLatLng = latLng

                // Nearby drivers are fetched for the resolved point. Their first entry feeds the
                // pickup-time estimate drawn by drawPins.
                getNearbyDrivers(latLng, selectCityId)
                // 成功返回
                cameraChangeListeners.forEach { l ->
                    l.onAddressChange(address, latLng, selectCity, selectCityId, depAdCode!!)
                }

            }

            override fun onError(t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onComplete() {

            }
        }
        // searchPOI is AMap's synchronous search, so it runs inside the flatMap after ioScheduler.
        // The result is delivered to searchDis after defaultScheduler.
        Flowable.just(query)
                .ioScheduler()
                .flatMap {
                    poiSearch.query = it
                    Flowable.just(poiSearch.searchPOI())
                }
                .defaultScheduler()
                .subscribe(searchDis!!)
        // Registered with the fragment through disposeBy in addition to the manual dispose at the
        // top of this method.
        searchDis?.disposeBy(this)
    }

    /**
     * 选择开通城市
     */
    fun chooseOpenCity() {
        startActivityForResult<CityActivity>(100)
    }

    fun changeCity(city: City?) {
        if (city == null)
            return
        // Choosing the city already shown does nothing, so the camera stays put.
        if (city.city == selectCity)
            return

        selectCity = city.city ?: ""
        selectCityId = city.code ?: ""

        tv_title.text = selectCity

        // The city names are matched by containment in either direction. A located city of "Abc
        // City" and a chosen "Abc" match, and the camera returns to the last fix in CApplication.
        // Any other choice is looked up with moveMapToCity.
        if (selectCity.isNotEmpty() && mLocCity.isNotEmpty() && (mLocCity.contains(selectCity) || selectCity.contains(mLocCity))) {

            aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(CApplication.lat, CApplication.lon)))

        } else {
            moveMapToCity(selectCity)
        }

    }

    fun onStartAddressChange(city: String, cityId: String, callOrderBody: CallOrderBody) {
        // Must be set before moveCamera, so that the camera callbacks caused by this move skip the
        // POI lookup and keep the departure address from callOrderBody.
        isChangeMapBySelectAddress = true
        selectCity = city
        tv_title.text = selectCity

        latLng = LatLng(callOrderBody.depLat, callOrderBody.depLon)
        startLatLng = latLng

        depAdCode = callOrderBody.depAdCode
        startName = callOrderBody.depAddress

        aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng))

        // 绘制网约车在本地址大概需要M分钟(M由约车时间，地址到网约车司机距离算出)
        drawPins()

        // 绘制周边网约车司机
        getNearbyDrivers(latLng, cityId)

    }

    fun onEndAddressSelected(callOrderBody: CallOrderBody) {
        endLatLng = LatLng(callOrderBody.destLat, callOrderBody.destLon)
        endName = callOrderBody.destAddress
        // The centre pin is removed once both ends are known. Start and end markers take over from
        // onConfirmCall.
        pinMarker?.destroy()
        pinMarker = null

        routeSearch()
        // 切换布局
        onConfirmCall(callOrderBody)
    }

    private fun onConfirmCall(callOrderBody: CallOrderBody) {
        // The first state of the calling flow. changeBackMode switches the header to back mode,
        // and the bottom panel becomes the confirm fragment carrying the order body.
        callState = 0

        tv_title.text = "确认呼叫"
        invisibleView(tv_home_msg)
        hideView(tv_go)
        hideView(tv_home_sc)
        tv_home_tip.isEnabled = false
        changeBackMode()

        val bundle = Bundle()
        bundle.putSerializable("data", callOrderBody)
        changeMapSpaceView(1)
        changeFragment(1, bundle)

        // drawStartMarker runs before clearDriverMarkers, while nearbyDrivers still holds what it
        // reads. Clearing first would always give the plain start label.
        drawStartMarker()
        clearDriverMarkers()
        drawEndMarker()
        changeMapBounds(startLatLng, endLatLng)
        pinMarker?.setToTop()
    }

    private fun changeBackMode() {
        // Guarded so that repeated calls during one flow restyle the header only once. resetUI
        // undoes each change.
        if (!isBackMode) {
            tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)


            isBackMode = true
            hideView(rlTypes)

            hideView(tv_msg_state)
        }
    }

    private fun routeSearch() {
        // A missing start or end falls back to 0.0 coordinates.
        val start = LatLonPoint(startLatLng?.latitude ?: 0.0, startLatLng?.longitude ?: 0.0)
        val end = LatLonPoint(endLatLng?.latitude ?: 0.0, endLatLng?.longitude ?: 0.0)
        // The previous route search is disposed so only the latest result is drawn. The same
        // subscriber field is disposed again in resetUI.
        if (routeDisposable != null && !routeDisposable!!.isDisposed) {
            routeDisposable?.dispose()
        }
        routeDisposable = object : ViewSubscriber<DriveRouteResult>(this@MainFragment) {
            override fun onNext(t: DriveRouteResult?) {
                super.onNext(t)
                if (t?.paths != null) {
                    val paths = t.paths
                    // Only the first returned path is drawn.
                    if (paths != null && paths.isNotEmpty()) {
                        val path = t.paths[0]
                        drawDriveOverlay(path, start, end)
                    }
                }
            }

            override fun onError(t: Throwable?) {
                super.onError(t)
            }
        }
        ApiUrls.searchDriveRoute(context!!, start, end).subscribe(routeDisposable)
        routeDisposable?.disposeBy(this)
    }

    private fun changeMapBounds(start: LatLng?, end: LatLng?) {
        val builder = LatLngBounds.Builder()
        builder.include(start)
        builder.include(end)
        // Both endpoints are fitted into view with a dip(100) border.
        aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dip(100)))
    }

    fun drawDriveOverlay(path: DrivePath, startPoint: LatLonPoint, endPoint: LatLonPoint) {
        val overlay = DrivingRouteOverlay(context, aMap, path, startPoint, endPoint)
        overlay.setNodeIconVisibility(false)//设置节点marker是否显示
        overlay.setIsColorfulline(false)//是否用颜色展示交通拥堵情况
        // The new overlay is added before the old one is cleared, and the field then holds only
        // the newest. While confirming or waiting (callState 0 or 1) the camera zooms to the route
        // with a dip(140) border.
        overlay.addToMap()
        drivingRouteOverlay?.clear()
        drivingRouteOverlay = overlay

        if (callState == 0 || callState == 1) {
            drivingRouteOverlay?.zoomToSpan(dip(140))
        }
    }

    fun onWaitResponse(orderNo: String, orderId: String) {
        (activity?.application as? CApplication)?.apply {
            // Driver responses are listened to only from here on. resetUI and onDestroyView remove
            // the listener again.
            this.addDriverResponseListener(this@MainFragment)
        }
        hideView(rl_top)
        this.orderNo = orderNo
        this.orderId = orderId
        callState = 1
        tv_title.text = "等待应答"
        tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_back, 0, 0, 0)
        changeMapSpaceView()
        val bundle = Bundle()
        bundle.putString("id", orderId)
        // The trip bottom panel gets the order id as "id".
        changeFragment(2, bundle)
    }

    private fun drawStartMarker() {
        startMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = view.find<TextView>(R.id.tv_content)
        if (nearbyDrivers.isEmpty()) {
            tvContent.text = startName
        } else {
            // The label becomes the start name, a newline, then distance and time of the first
            // nearby driver. Both spans start at startName.length + 1, past the name and the
            // newline. The +6 counts the fixed characters 公里, the space and 分钟后, so the colour
            // covers the distance and time part. The +9 also counts the space and 出发, so the
            // smaller size reaches the end of the text.
            val distance = nearbyDrivers[0].distances.toString()
            val time = nearbyDrivers[0].time.toString()
            tvContent.text = SpanBuilder("$startName\n${distance}公里 ${time}分钟后 出发")
                    .setForegroundColor(context!!, startName!!.length + 1,
                            startName!!.length + 1 + distance.length + time.length + 6, R.color.colorAccent)
                    .setTextSize(startName!!.length + 1,
                            startName!!.length + 1 + distance.length + time.length + 9, 8)
                    .build()
        }
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(startLatLng)
        options.anchor(0.5f, 0.9f)
        startMarker = aMap.addMarker(options)
        // Z-index 7 keeps the start label under the end marker's 8 where they overlap.
        startMarker?.setZIndex(7f)
        startMarker?.isClickable = false
    }

    private fun drawEndMarker() {
        endMarker?.remove()
        val options = MarkerOptions()
        val view = layoutInflater.inflate(R.layout.view_map_pin, null)
        val tvContent = view.find<TextView>(R.id.tv_content)
        // The same pin layout as the start marker, with a different image and text colour.
        view.find<ImageView>(R.id.imageView).setImageResource(R.mipmap.replace_end)
        tvContent.text = endName
        tvContent.setTextColor(ContextCompat.getColor(context!!, R.color.color_f76))
        options.icon(BitmapDescriptorFactory.fromView(view))
        options.position(endLatLng)
        options.anchor(0.5f, 0.9f)
        endMarker = aMap.addMarker(options)
        endMarker?.setZIndex(8f)
        endMarker?.isClickable = false
    }

    /**
     * The end point can be changed later in the flow; the end marker and the route are redrawn for
     * it.
     */
    fun onEndAddressChange(latLng: LatLng?, addressName: String?) {
        endLatLng = latLng
        endName = addressName
        drawEndMarker()
        routeSearch()
    }


    private fun resetUI() {

        (activity?.application as? CApplication)?.apply {
            // Driver responses are no longer delivered once the flow is left.
            this.removeDriverResponseListener(this@MainFragment)
        }

        // aMap.clear removes every overlay at once. myLoactionMarker is nulled because
        // drawMyLocation would otherwise move a marker that is gone from the map.
        aMap.clear()
        myLoactionMarker = null

        callState = -1
        orderNo = ""
        orderId = ""
        mDriverId = ""
        isBackMode = false

        startMarker?.destroy()
        startMarker = null
        startLatLng = null
        startName = null

        endMarker?.destroy()
        endMarker = null

        pinMarker?.destroy()
        pinMarker = null
        // 移除司机所有的覆盖物
        smoothMarker?.stopMove()
        mDriverMarker?.destroy()
        mDriverMarker = null
        driverLatLng = null

        drivingRouteOverlay?.clear()
        drivingRouteOverlay = null


        mPolyline?.remove()
        mPolyline = null

        endLatLng = null
        endName = null

        if (routeDisposable != null && (!routeDisposable!!.isDisposed)) {
            routeDisposable?.dispose()
        }
        hideView(rl_top)
        showView(tv_home_msg)
        showView(tv_go)
        hideView(tv_home_sc)
        tv_home_tip.isEnabled = true
        tv_home_me.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.home_me, 0, 0, 0)
        tv_home_msg.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.home_news, 0)
        tv_home_msg.text = ""
        tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_dropdown, 0)
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        tv_title.text = selectCity
        // The banner tip comes back only if the last banner request returned data. The tip text
        // falls back to the app name when no banner is held.
        if (showAd) {
            showView(tv_home_tip)
        }
        changeTripStateContent(homeAd?.title ?: "${getString(R.string.app_name)}！")
        hideView(tv_trip_alarm)
        changeMapSpaceView(1)
        changeFragment(0)

        // The camera returns to the last fix at defaultZoom when CApplication holds non-zero
        // coordinates. Otherwise only the zoom is reset until the new fix arrives.
        if (CApplication.lat != 0.0 && CApplication.lon != 0.0) {
            val latLng = LatLng(CApplication.lat, CApplication.lon)

            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, defaultZoom))
        } else {
            aMap.moveCamera(CameraUpdateFactory.zoomTo(defaultZoom))
        }
        // 重新定位
        (activity?.application as? CApplication)?.apply {
            this.startLocation2()
        }

        getChatUnReadMsgCount()
    }

    private fun changeMapSpaceView(type: Int = 0) {
    }

    fun cancelOrder() {
        if (orderId.isEmpty()) {
            return
        }
        showLoading(cancelable = false)
        // The first call asks for the cancellation charge. confirmCancel then receives the
        // matching cancel endpoint built by swapping the last path segment, so mode 1 gives
        // tc/userOrder/cancelOrder.
        val api = when (currentMode) {
            0 -> "ec/userOrder/imputedCancelMoney"
            1 -> "tc/userOrder/imputedCancelMoney"
            else -> "od/userOrder/imputedCancelMoney"
        }
        ApiUrls.apiService.post(api, mapOf(
                Pair("orderId", orderId),
                Pair("isCancelDriver", "0")
        ).toRequestBody())
                .defaultScheduler()
                .subscribe(object : DataSubscriber<Any>(true, this@MainFragment) {
                    override fun onSuccess(data: Any?) {
                        // The own cancel's push must not read as a cancel by others: the order leaves the screen first.
                        confirmCancel(api.replace("imputedCancelMoney", "cancelOrder"), data, orderId, { orderId = "" }) { resetUI() }
                    }
                })
    }

    private fun alarmCall() {
        if (orderId.isEmpty()) {
            return
        }
        val moduleId = when (currentMode) {
            0 -> "2"
            1 -> "3"
            else -> "4"
        }
        showLoading()
        ApiUrls.apiService.post("alarm/call", mapOf(
                Pair("orderId", orderId),
                Pair("lat", CApplication.lat.toString()),
                Pair("lon", CApplication.lon.toString()),
                Pair("moduleId", moduleId),
                Pair("currentLocation", CApplication.currentLocation)
        ))
                .defaultScheduler()
                .subscribe(object : DataSubscriber<Any>(true, this@MainFragment) {
                    override fun onSuccess(data: Any?) {
                        toast("报警成功")
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Results count only with RESULT_OK. Code 41 comes from checkLogin's login screen and
            // code 100 from chooseOpenCity, whose result carries the chosen City as "data".
            if (requestCode == 12) {
                resetUI()
            } else if (requestCode == 41) {// 登录
                // After login the Netty connection is opened, and the hosting MainActivity
                // refreshes when it is one.
                NettyClient.getInstance().connect()
                if (activity is MainActivity)
                    (activity as MainActivity).refreshAll()
            } else if (requestCode == 100) {// 更换城市
                data?.getSerializableExtra("data")?.let {
                    changeCity(it as City)
                }
            }
        }
    }


    override fun onDestroyView() {
        // The map view is destroyed before the base class tears the view down. Listener removal
        // follows, and any exception from it is swallowed.
        mMapView.onDestroy()
        super.onDestroyView()
        try {
            (activity?.application as? CApplication)?.apply {
                this.removeLocationListener(this@MainFragment)
                this.removeDriverResponseListener(this@MainFragment)
                this.removeTripListener(this@MainFragment)
            }
        } catch (ex: Exception) {

        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mMapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }


    private fun refreshOrderStateUI(order: Order) {
        if (!isBackMode)
            return
        when (order.state) {
            3 -> {
                callState = 2
                tv_title.text = "等待接驾"
                showView(tv_trip_share)
                aMap.clear()
                drawStartMarker()
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))

            }
            4 -> {
                onGoStartAddress(order.orderId ?: "")
            }
            5 -> {
                onArriveStartAddress(order.orderId ?: "")
            }
            6 -> {
                passengerInCar(order.orderId ?: "")
            }
            7 -> {
                startTrip(order.orderId ?: "")
            }
            8 -> {
            }
            21 -> {
                orderCanceled(order.orderId ?: "", 0)
            }
        }
    }

    /**
     * A response from another driver only fetches the order and shows the share dialog, which type
     * 1 asks for.
     */
    override fun onDriverResponseOther(orderId: String) {
        getOrderDetail(orderId, currentMode, 1)
    }

    override fun onDriverResponse(orderId: String) {
        // From here the bottom panel is the driver-info fragment (type 3). aMap.clear removes the
        // route and end marker, leaving only the start marker at defaultZoom.
        callState = 2
        tv_title.text = "等待接驾"
        showView(tv_trip_share)

        val bundle = Bundle()
        bundle.putString("id", orderId)
        changeFragment(3, bundle)

        getOrderDetail(orderId, currentMode)

        aMap.clear()
        drawStartMarker()
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startLatLng, defaultZoom))
    }

    override fun onGoStartAddress(orderId: String) {
        callState = 3
        tv_title.text = "等待接驾"
        showView(tv_trip_share)
        // The start marker is redrawn without clearing the map first; drawStartMarker removes the
        // previous one itself.
        drawStartMarker()
    }

    override fun onArriveStartAddress(orderId: String) {
        callState = 4
        tv_title.text = "等待上车"
        showView(tv_trip_share)

        // Once the driver is at the start, the route and the start marker are removed.
        drivingRouteOverlay?.clear()
        startMarker?.destroy()
        startMarker = null
    }

    override fun passengerInCar(orderId: String) {
        callState = 5
        tv_title.text = "已上车"
        showView(tv_trip_share)

        invisibleView(tv_home_msg)
        hideView(tv_go)
        hideView(tv_home_sc)

        drivingRouteOverlay?.clear()
        drivingRouteOverlay = null
        startMarker?.destroy()
        startMarker = null
        // From boarding on, only the end marker is drawn. The route overlay is also dropped to
        // null, so a later drawDriveOverlay has nothing old to clear.
        drawEndMarker()
    }

    override fun startTrip(orderId: String) {
        callState = 6
        tv_title.text = "行程中"
        showView(tv_trip_share)

        invisibleView(tv_home_msg)
        hideView(tv_go)
        hideView(tv_home_sc)

        startMarker?.destroy()
        startMarker = null
        drawEndMarker()
    }

    override fun finishTrip(orderId: String) {
        // The order detail, shown in the share dialog, is requested before resetUI clears orderId.
        // The request already carries the id given to this method.
        getOrderDetail(orderId, currentMode, 1)
        resetUI()
    }

    override fun orderCanceled(orderId: String, code: Int) {
        // Pushes for any order other than the one on screen are ignored, as is any push once the
        // screen has left back mode.
        if (orderId == this.orderId && isBackMode) {
            showCanceledDialog(code)
        }
    }

    override fun changeTrip(orderId: String) {
        getOrderDetail(orderId, currentMode)
    }

    private fun showCanceledDialog(code: Int) {
        // Codes 120, 220 and 420 give the no-driver automatic-cancel message, 19 the
        // driver-cancelled message, and every other code the platform-cancelled message.
        val msg = when (code) {
            120, 220, 420 -> "暂无司机接单，系统已自动取消该订单！"
            19 -> "司机已取消该订单！行程已结束!"
            else -> "平台已取消该订单！行程已结束!"
        }
        val dialog = ConfirmDialog()
        dialog.withArguments(Pair("hideLeft", true), Pair("msg", msg), Pair("cancelable", false))
        // Only button 1 resets the screen. The dialog is created as not cancelable.
        dialog.setCallback { button, _ ->
            if (button == 1) {
                resetUI()
            }
        }
        dialog.show(childFragmentManager, "cd")
    }

    private fun getOrderDetail(id: String, mode: Int, type: Int = 0) {
        val api = when (mode) {
            0 -> "ec/userOrder/getOrderInfo"
            1 -> "tc/userOrder/getOrderInfo"
            else -> "od/userOrder/getOrderInfo"
        }
        ApiUrls.apiService.post(api, mapOf(Pair("orderId", id)).toRequestBody())
                .defaultScheduler()
                .subscribe(object : DataSubscriber<Order>(true, this@MainFragment) {
                    override fun onSuccess(data: Order?) {
                        if (data == null)
                            return
                        // Type 1 opens the share dialog with the fetched order.
                        if (type == 1) {
                            showShareDialog(data)
                        }
                    }
                })
    }

    fun showShareDialog(order: Order) {
        val dialog = ShareTripDialog()
        // The id comes from the fetched order: the screen may have reset its orderId meanwhile.
        dialog.withArguments(Pair("id", order.id), Pair("data", order), Pair("type", currentMode))
        dialog.show(childFragmentManager, "std")
    }

    private fun isMainAct(next: (act: MainActivity) -> Unit) {
        if (activity is MainActivity)
            next.invoke(activity as MainActivity)
    }

    override fun onLocationChanged(location: AMapLocation?) {
        // A null location becomes 0.0, 0.0. The fix is used once, since location is stopped right
        // away.
        latLng = LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng))
        (activity?.application as? CApplication)?.apply {
            this.stopLocation2()

            // During a call only the camera follows the fix. The city, the pickup estimate and the
            // location marker change only on the idle map.
            if (!isBackMode) {
                mLocCity = location?.city ?: ""
                selectCity = mLocCity
                tv_title.text = selectCity

                // 绘制网约车在本地址大概需要M分钟(M由约车时间，地址到网约车司机距离算出)
                drawPins()
                // 绘制标记图
                drawMyLocation(latLng)

                // The city id comes from CityCache rather than from the fix itself.
                selectCityId = CityCache.getLocationCityId()
                Log.d("---", "selectCityId---: $selectCityId")
            }
        }
    }

    fun addOnCameraChangeListener(l: OnAddressChangeListener) {
        if (!cameraChangeListeners.contains(l))
            cameraChangeListeners.add(l)
    }

    fun removeOnCameraChangeListener(l: OnAddressChangeListener) {
        if (cameraChangeListeners.contains(l))
            cameraChangeListeners.remove(l)
    }

    override fun onConnectStateChanged(state: State?) {
        log(state)
        // After a reconnect during a call, the order is fetched again for the mode and id on
        // screen.
        if (state == State.CONNECTED && isBackMode) {
            getOrderDetail(orderId, currentMode)
        }
    }

    fun onBackPressed() {
        resetUI()
    }

    override fun onDestroy() {
        // Unregisters the same lazy receiver that onFirstVisibleToUser registered.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
        NettyClient.getInstance().removeOnConnectListener(this)
        super.onDestroy()
    }

    private fun getDriverInfo(driverId: String) {
        val api = "od/userOrder/getDriverInfo"
        val map = mapOf(Pair("driverId", driverId))

        ApiUrls.apiService.get(api, map)
                .defaultScheduler()
                .subscribe(object : DataSubscriber<NearbyDriver>(true, this@MainFragment) {
                    override fun onSuccess(data: NearbyDriver?) {
                        mDriverId = driverId
                        data?.let {
                            drawDriverLocation(LatLng(it.lat?.toDouble() ?: 0.0, it.lon?.toDouble() ?: 0.0))
                        }
                    }
                })
    }

    fun getDistance(startLat: Double, startLng: Double, endLat: Double, endLng: Double): Double {
        val start = org.gavaghan.geodesy.GlobalCoordinates(startLat, startLng)
        val end = org.gavaghan.geodesy.GlobalCoordinates(endLat, endLng)
        // Distance along the WGS84 ellipsoid between the two points, returned as
        // ellipsoidalDistance.
        val geoCurve = org.gavaghan.geodesy.GeodeticCalculator().calculateGeodeticCurve(org.gavaghan.geodesy.Ellipsoid.WGS84, start, end)
        return geoCurve.ellipsoidalDistance
    }

    override fun paySuccess(orderId: String) {
    }
}
