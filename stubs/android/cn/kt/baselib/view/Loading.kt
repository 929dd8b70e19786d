// Stand-in for the base library (cn.kt.baselib): the modal loading dialog that BaseActivity,
// BaseFragment and BaseDialogFragment share.
package cn.kt.baselib.view

import android.app.Activity
import android.app.ProgressDialog

internal class Loading {
    private var dialog: ProgressDialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun show(activity: Activity?, msg: String, cancelable: Boolean) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        val d = dialog?.takeIf { it.ownerActivity === activity } ?: ProgressDialog(activity).also {
            it.setOwnerActivity(activity)
            dialog = it
        }
        d.setMessage(msg)
        d.setCancelable(cancelable)
        d.setCanceledOnTouchOutside(false)
        if (!d.isShowing) d.show()
    }

    fun dismiss() {
        val d = dialog ?: return
        dialog = null
        val owner = d.ownerActivity
        if (d.isShowing && (owner == null || !owner.isDestroyed)) {
            try {
                d.dismiss()
            } catch (e: IllegalArgumentException) {
                // the window is already gone
            }
        }
    }
}
