package com.privevex.user.application

import android.app.Activity
import android.content.Intent
import cn.kt.baselib.activity.BaseActivity
import com.privevex.user.ui.MainActivity

class LogoutCallback(private val activity: Activity) : Function2<Int, String?, Unit> {

    override operator fun invoke(state: Int, result: String?) {
        onDialogResult(state, result)
    }

    /**
     * Only state 1 acts, and result is ignored. logout runs only for a BaseActivity, but MainActivity
     * is started in either case.
     */
    private fun onDialogResult(state: Int, result: String?) {
        if (state == 1) {
            if (activity is BaseActivity) {
                activity.logout()
            }
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
    }

}
