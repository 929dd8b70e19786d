/*
 * Turns a RespSubscriber into a lambda-driven subscriber: the callback gets success results,
 * showToast returns handleError, and errors pass up to the superclass.
 */
package com.privevex.user.utils

import cn.kt.baselib.view.BaseView
import com.privevex.user.net.RespSubscriber

class ResponseCallbackSubscriberF<T>(
    val callback: (String?, T?) -> Unit,
    val handleError: Boolean,
    val baseView: BaseView, view: BaseView
) : RespSubscriber<T>(view) {
    override fun onSuccess(resp: T?, msg: String?) {
        // The callback receives msg before resp, the opposite of this method's parameter order,
        // and both may be null.
        callback.invoke(msg, resp)
    }

    override fun showToast(): Boolean {
        return handleError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
