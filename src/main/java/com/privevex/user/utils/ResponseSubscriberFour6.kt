/*
 * Adapts RespSubscriber to a lambda. A successful response reaches callback, and handleError
 * supplies the showToast answer.
 */
package com.privevex.user.utils

import cn.kt.baselib.view.BaseView
import com.privevex.user.net.RespSubscriber

class ResponseSubscriberFour6(private val callback: (String?, Any?) -> Unit, private val handleError: Boolean, private val view: BaseView, baseView: BaseView) : RespSubscriber<Any?>(baseView) {
    public override fun onSuccess(resp: Any?, msg: String?) {
        // The order is swapped: msg comes first and resp second.
        callback(msg, resp)
    }

    protected override fun showToast(): Boolean {
        return handleError
    }

    public override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
