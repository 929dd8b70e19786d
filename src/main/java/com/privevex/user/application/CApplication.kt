package com.privevex.user.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.tencent.mmkv.MMKV

class CApplication : Application() {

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

        /** The open activities, oldest first: the last one is on top. */
        val mActivities = ArrayList<Activity>()
        val activities: List<Activity>
            get() = mActivities
    }
}
