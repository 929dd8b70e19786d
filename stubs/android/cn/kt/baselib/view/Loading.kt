// Stand-in for the base library (cn.kt.baselib): the modal loading dialog that BaseActivity,
// BaseFragment and BaseDialogFragment share.
package cn.kt.baselib.view

import android.app.Activity
import android.app.ProgressDialog

internal class Loading {
    private var dialog: ProgressDialog? = null

    fun show(activity: Activity?, msg: String, cancelable: Boolean) {
        if (activity == null || activity.isFinishing) return
        val d = dialog ?: ProgressDialog(activity).also { dialog = it }
        d.setMessage(msg)
        d.setCancelable(cancelable)
        d.setCanceledOnTouchOutside(false)
        if (!d.isShowing) d.show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
