package com.privevex.user.ui.user

import android.app.Activity
import cn.kt.baselib.view.BaseView
import com.privevex.user.net.RespSubscriber

/** Closes the contact screen with RESULT_OK once the server has added, updated or deleted the contact. */
class ContactSubscriber(private val handleError: Boolean, loadingView: BaseView, baseView: BaseView, private val activity: Activity) :
    RespSubscriber<Any>(baseView) {

    override fun onSuccess(data: Any?, msg: String?) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun showToast(): Boolean = handleError
}

typealias AddContactSubscriber = ContactSubscriber
typealias UpdateContactSubscriber = ContactSubscriber
typealias DeleteContactSubscriber = ContactSubscriber
