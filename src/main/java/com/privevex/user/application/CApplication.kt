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
import com.privevex.user.models.AppSetting
import com.privevex.user.utils.clearLoginInfo
import com.privevex.user.utils.CityCache
import com.tencent.mmkv.MMKV

class CApplication : Application() {

    /** The server's app settings, cached once read. */
    var appSetting = ArrayList<AppSetting>()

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
                ArrayList(locationListeners).forEach { it.onLocationChanged(loc) }
            }
        }
    }

    fun startLocation2() = locationClient.startLocation()

    fun stopLocation2() = locationClient.stopLocation()

    fun addLocationListener(l: AMapLocationListener) {
        if (l !in locationListeners) locationListeners.add(l)
    }

    fun removeLocationListener(l: AMapLocationListener) {
        locationListeners.remove(l)
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        MMKV.initialize(this)
        BaseActivity.onLogout = { it.clearLoginInfo() }
        CityCache.initLocalCitys()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                loginChat()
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
        val lon get() = lng
        var cityCode = ""
        var adCode = ""
        var cityName = ""
        var currentLocation = ""
        val address get() = currentLocation

        /** The open activities, oldest first: the last one is on top. */
        val mActivities = ArrayList<Activity>()
        val activities: List<Activity>
            get() = mActivities

        /** True while a login prompt is not wanted. */
        var city = false

        /** Set when the server asked for a new login. */
        var showShouldLogin = false

        val socketHost: String
            get() = MMKV.defaultMMKV().decodeString("socketHost", "127.0.0.1") ?: "127.0.0.1"

        val socketPort: Int
            get() = MMKV.defaultMMKV().decodeInt("socketPort", 8081)

        fun isLoggedIn() = !MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty() &&
                !MMKV.defaultMMKV().decodeString("token").isNullOrEmpty()

        /** Logged-in requests send their parameters signed (see utils toRequestBody). */
        fun isEncryptEnabled() = MMKV.defaultMMKV().decodeBool("encrypt", true)
    }
}
