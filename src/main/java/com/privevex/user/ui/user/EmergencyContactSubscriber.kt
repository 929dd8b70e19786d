/*
 * Handles the emergency-contact list response for SafeCenterActivity. It records on the activity
 * whether any contact exists and updates the tv_emergency_contact1 label text and colour to match.
 */
package com.privevex.user.ui.user

import android.support.v4.content.ContextCompat
import android.widget.TextView
import cn.kt.baselib.view.BaseView
import com.privevex.user.api.ResponseSubscriber
import com.yqtravel.user.R

class EmergencyContactSubscriber(private val handleErrors: Boolean, private val view: BaseView, baseView: BaseView, private val activity: SafeCenterActivity): ResponseSubscriber<ArrayList<*>>(baseView) {

    /**
     * The handleErrors constructor flag decides whether the base subscriber handles errors.
     */
    override fun shouldHandleError(): Boolean = handleErrors

    override fun onSuccess(res: ArrayList<*>?, message: String?) {
        // A null result and an empty list both take the else branch, so either one shows the
        // contact as not yet added, in red.
        if (res != null && res.isNotEmpty()) {
            activity.setEmergencyContact(true)
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).text = "已添加"
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).setTextColor(ContextCompat.getColor(activity, R.color.color_b0b))
        } else {
            activity.setEmergencyContact(false)
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).text = "尚未添加"
            activity.findViewById<TextView>(R.id.tv_emergency_contact1).setTextColor(ContextCompat.getColor(activity, R.color.red))
        }
    }

    override fun showError(code: Int, msg: String) {
        super.showError(code, msg)
    }

}
