/*
 * When invoked, shows a non-cancelable confirm dialog on the newest tracked activity and ignores
 * the Context it is passed. The left button is hidden, so only the right button, reported to
 * LogoutCallback as state 1, can close the dialog.
 */
package com.privevex.user.application

import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.privevex.user.dialog.ConfirmDialog

object LoginConflictHandler : Function1<Context, Unit> {

    override operator fun invoke(ctx: Context) {
        showKickOutDialog()
    }

    private fun showKickOutDialog() {
        CApplication.activities.let {
            if (it.isEmpty()) return
            val activity = it[it.size - 1]
            ConfirmDialog().let { dialog ->
                dialog.arguments = Bundle().apply {
                    putBoolean("cancelable", false)
                    putString("msg", "您的账号在其他设备登录，如不是本人操作，请尽快修改密码！已自动退出登录")
                    putBoolean("hideLeft", true)
                }
                dialog.setCallback(LogoutCallback(activity))
                // Activities that are not a FragmentActivity get no dialog.
                if (activity is FragmentActivity) dialog.show(activity.supportFragmentManager, "cd")
            }
        }
    }

}
