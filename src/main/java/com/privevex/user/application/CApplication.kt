/*
 * Holds app-wide state and wiring. On creation it sets up MMKV, hooks logout to clear the login
 * info and drop the socket, and routes each socket push line through onSocketMessage to the
 * registered trip, driver-response and driver-location listeners. Fixes from one lazily built AMap
 * location client update the companion's shared position fields, then reach the location
 * listeners. Each created activity triggers a chat login check and, while appSetting is empty, a
 * settings request, and it stays in mActivities until destroyed. MMKV is initialised in onCreate
 * before startSocket, whose host, port and login check all read it.
 */
package com.privevex.user.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import com.privevex.user.utils.clearLoginInfo
import com.privevex.user.utils.CityCache
import cn.zmyf.netty.NettyClient
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.HeartBeatHandler
import com.privevex.user.models.AppSetting
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.listener.DriverLocationListener
import com.privevex.user.ui.common.listener.DriverResponseListener
import com.privevex.user.ui.common.listener.TripListener
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class CApplication : Application() {

    /** The server's app settings, cached once read: loaded as the app's first screen opens (again at the next while none came). */
    var appSetting = ArrayList<AppSetting>()

    /**
     * A null data keeps the old list. If the list stays empty, the next onActivityCreated asks
     * again.
     */
    private fun loadAppSetting() = ApiUrls.apiService.post("more/queryAppSet").applySchedulers()
        .subscribe(object : RespSubscriber<ArrayList<AppSetting>>(null) {
            override fun onSuccess(data: ArrayList<AppSetting>?, msg: String?) { appSetting = data ?: appSetting }
        })

    /**
     * A plain list. The fix callback walks a copy of it, so a listener may remove itself inside
     * onLocationChanged.
     */
    private val locationListeners = ArrayList<AMapLocationListener>()

    /** Each fix updates the located position and city (errors keep them), then goes to the listeners. */
    private val locationClient by lazy {
        AMapLocationClient(this).apply {
            setLocationListener { loc ->
                if (loc.errorCode == 0) {
                    lat = loc.latitude
                    lng = loc.longitude
                    cityCode = loc.cityCode
                    adCode = loc.adCode
                    cityName = loc.city
                    currentLocation = loc.address
                }
                // Copying first keeps adds and removes made during the callback from disturbing
                // the iteration. Listeners also get failed fixes, so they must check errorCode
                // themselves.
                ArrayList(locationListeners).forEach { it.onLocationChanged(loc) }
            }
        }
    }

    /**
     * Nothing is located until this is called. The client is built on first use, with its listener
     * already set.
     */
    fun startLocation2() = locationClient.startLocation()

    fun stopLocation2() = locationClient.stopLocation()

    fun addLocationListener(l: AMapLocationListener) {
        // Adding the same listener twice still notifies it once per fix.
        if (l !in locationListeners) locationListeners.add(l)
    }

    fun removeLocationListener(l: AMapLocationListener) {
        locationListeners.remove(l)
    }

    /**
     * Copy-on-write lists let a push be dispatched while screens add or remove themselves.
     * addIfAbsent keeps each listener only once.
     */
    private val tripListeners = CopyOnWriteArrayList<TripListener>()
    private val responseListeners = CopyOnWriteArrayList<DriverResponseListener>()
    private val driverLocationListeners = CopyOnWriteArrayList<DriverLocationListener>()

    fun addTripListener(l: TripListener) = tripListeners.addIfAbsent(l)
    fun removeTripListener(l: TripListener) = tripListeners.remove(l)

    /** A screen that is only a TripListener hears the order pushes instead. */
    fun addDriverResponseListener(l: Any) {
        // An object that is both kinds goes only into responseListeners, and one that is neither
        // is ignored. Removal applies the same test, so a matching add and remove cancel out.
        if (l is DriverResponseListener) responseListeners.addIfAbsent(l) else if (l is TripListener) addTripListener(l)
    }

    fun removeDriverResponseListener(l: Any) {
        if (l is DriverResponseListener) responseListeners.remove(l) else if (l is TripListener) removeTripListener(l)
    }

    fun addDriverLocationListener(l: DriverLocationListener) = driverLocationListeners.addIfAbsent(l)
    fun removeDriverLocationListener(l: DriverLocationListener) = driverLocationListeners.remove(l)

    /** A server push {"code", "data": "<json>"}: 1 order state, 2 a booking's driver, 3 driver location, 4 trip changed, 5 cancel fee paid, 6 logged in elsewhere. */
    private fun onSocketMessage(line: String) {
        // A line that is not JSON is dropped.
        val msg = try { JSONObject(line) } catch (e: Exception) { return }
        // A missing or empty data field becomes an empty object, so the opt calls below fall back
        // to defaults (orderId "", state 0).
        val data = JSONObject(msg.optString("data").ifEmpty { "{}" })
        val id = data.optString("orderId")
        when (msg.optString("code")) {
            "1" -> tripListeners.forEach {
                // The state comes from data. For example, data {orderId "9", state 5} calls
                // onArriveStartAddress("9") on each trip listener. Other states, such as 10 to 14,
                // do nothing.
                when (data.optInt("state")) {
                    3 -> it.onDriverResponse(id)
                    4 -> it.onGoStartAddress(id)
                    5 -> it.onArriveStartAddress(id)
                    6 -> it.passengerInCar(id)
                    7 -> it.startTrip(id)
                    8 -> it.finishTrip(id)
                    9 -> it.paySuccess(id)
                    // The four cancel states share one callback. It gets data's own code field (0
                    // when absent), not the state.
                    15, 20, 21, 22 -> it.orderCanceled(id, data.optInt("code"))
                }
            }
            "2" -> responseListeners.forEach { it.onDriverResponseOther(id) }
            "3" -> driverLocationListeners.forEach { it.onDriverLocationChange(data) }
            "4" -> tripListeners.forEach { it.changeTrip(id) }
            "5" -> tripListeners.forEach { it.whenCancelPay(id) }
            "6" -> LoginConflictHandler(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        // Must come before startSocket, whose host, port and login check read MMKV.
        MMKV.initialize(this)
        CityCache.initLocalCitys()
        BaseActivity.onLogout = {
            it.clearLoginInfo()
            NettyClient.getInstance().disconnect()
        }
        // Registered before startSocket, so the handler is in place before any connection is
        // opened.
        NettyClient.getInstance().addMessageListener { onSocketMessage(it) }
        startSocket()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Runs on every activity creation. loginChat acts only when the stored account and
                // the chat user differ, so repeats do nothing.
                loginChat()
                // No in-flight flag: each activity created before the answer arrives sends its own
                // request.
                if (appSetting.isEmpty()) loadAppSetting()
                // Appended, so the list stays oldest first with the newest activity last.
                mActivities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                mActivities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** The chat account follows the stored login: logged in with MMKV easeMobAccount/easeMobPWD, out when none is stored. */
    private fun loginChat() {
        val account = MMKV.defaultMMKV().decodeString("easeMobAccount")
        val client = EMClient.getInstance()
        if (account.isNullOrEmpty()) {
            if (client.isLoggedInBefore) client.logout(true)
        } else if (account != client.currentUser) {
            client.login(account, MMKV.defaultMMKV().decodeString("easeMobPWD"), object : EMCallBack {
                override fun onSuccess() {}
                override fun onError(code: Int, error: String?) { Log.w("chat", "login failed: $code $error") }
                override fun onProgress(progress: Int, status: String?) {}
            })
        }
    }

    companion object {
        var context: Context? = null

        /** The last located position, city and address (AMap codes, e.g. cityCode "010"). */
        var lat = 0.0
        var lng = 0.0
        /**
         * lon and address are read-only aliases of lng and currentLocation, so both names give the
         * same fix.
         */
        val lon get() = lng
        var cityCode = ""
        var adCode = ""
        var cityName = ""
        var currentLocation = ""
        val address get() = currentLocation

        /** The open activities, oldest first: the last one is on top. */
        val mActivities = ArrayList<Activity>()
        /**
         * The same list typed as List, not a copy, so it reflects later opens and closes.
         */
        val activities: List<Activity>
            get() = mActivities

        /** True while a login prompt is not wanted. */
        var hideLoginPrompt = false

        /** Set when the server asked for a new login. */
        var showShouldLogin = false

        /**
         * Read on each access, so a changed setting takes effect at the next startSocket.
         */
        val socketHost: String
            get() = MMKV.defaultMMKV().decodeString("socketHost", "127.0.0.1") ?: "127.0.0.1"

        val socketPort: Int
            get() = MMKV.defaultMMKV().decodeInt("socketPort", 8081)

        /**
         * The last host:port passed to init; empty until the first startSocket.
         */
        private var socketTarget = ""

        /** Points the socket at the server setting (again when it changed); connected while logged in. */
        fun startSocket() {
            if ("$socketHost:$socketPort" != socketTarget) {
                socketTarget = "$socketHost:$socketPort"
                NettyClient.getInstance().init(socketHost, socketPort, 3) { listOf(HeartBeatHandler()) }
            }
            // MainActivity calls this on every resume, so the connection follows the login state:
            // connect while logged in, disconnect otherwise.
            if (isLoggedIn()) NettyClient.getInstance().connect() else NettyClient.getInstance().disconnect()
        }

        /**
         * Both userId and token must be non-empty; one without the other counts as logged out.
         */
        fun isLoggedIn() = !MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty() &&
                !MMKV.defaultMMKV().decodeString("token").isNullOrEmpty()

        /** Logged-in requests send their parameters signed (see utils toRequestBody). */
        fun isEncryptEnabled() = MMKV.defaultMMKV().decodeBool("encrypt", true)
    }
}
