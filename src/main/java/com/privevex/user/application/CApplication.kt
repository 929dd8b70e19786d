package com.privevex.user.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.privevex.user.models.AppSetting
import com.tencent.mmkv.MMKV

class CApplication : Application() {

    /** The server's app settings, cached once read. */
    var appSetting = ArrayList<AppSetting>()

    override fun onCreate() {
        super.onCreate()
        context = this
        MMKV.initialize(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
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
