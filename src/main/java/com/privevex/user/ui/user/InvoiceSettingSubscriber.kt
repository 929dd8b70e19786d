/*
 * Handles the settings response for InvoiceActivity. It caches the list on CApplication, so later
 * visits skip the request, and then hands the list to parseSettings.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.privevex.user.application.CApplication
import com.privevex.user.models.AppSetting
import com.privevex.user.net.RespSubscriber

class InvoiceSettingSubscriber(
    private val shouldHandle: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val activity: InvoiceActivity
) :
    RespSubscriber<ArrayList<AppSetting>>(view) {
    override fun showToast(): Boolean {
        return shouldHandle
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: ArrayList<AppSetting>?, msg: String?) {
        if (activity.application is CApplication) {
            (activity.application as CApplication).appSetting = resp ?: ArrayList()
        }
        activity.parseSettings(resp)
    }

}
