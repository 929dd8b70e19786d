/*
 * When a broadcast arrives, reopens the app's UI. It scans up to 100 running tasks for one whose
 * top activity belongs to this package and restarts that activity's class; otherwise it starts
 * LauncherActivity. Both intents carry NEW_TASK, which is needed when starting from a non-activity
 * context, and SINGLE_TOP so an instance already on top is reused.
 */
package com.privevex.user.broadcast

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privevex.user.ui.LauncherActivity

/**
 *  App 切换到前台广播
 */
class ForegroundBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Stays true only if no scanned task has this package on top, which selects the launcher
        // fallback.
        var reOpen = true

        val am = context?.applicationContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val taskInfoList = am!!.getRunningTasks(100)
        //判断该activity是否任务栈顶的activity
        for (taskInfo in taskInfoList) {
            if (taskInfo.topActivity?.packageName == context?.packageName) {
                reOpen = false
                try {
                    val activityClass = taskInfo.topActivity?.className ?: ""
                    val cls = Class.forName(activityClass)
                    val nowActivity = Intent(context, cls)
                    nowActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context?.startActivity(nowActivity)
                } catch (exception: ClassNotFoundException) {
                    exception.printStackTrace()

                }

                break
            }
        }
        if (reOpen) {
            val restartApp = Intent(context, LauncherActivity::class.java)
            restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context?.startActivity(restartApp)
        }

    }

}
