/*
 * Routes successful RespSubscriber results to a lambda and leaves errors to the base class; the
 * constructor flag answers showToast.
 */
package com.privevex.user.utils

import cn.kt.baselib.view.BaseView
import com.privevex.user.net.RespSubscriber

class ResponseSubscriber9(private val callback: (msg: String?, data: Any?) -> Unit,
                          private val shouldHandle: Boolean,
                          private val baseView: BaseView, view: BaseView?)
    : RespSubscriber<Any>(view) {


    /**
     * Arguments arrive as data then msg, but the callback expects msg first.
     */
    override fun onSuccess(data: Any?, msg: String?) {
        callback(msg, data)
    }

    override fun showToast() = shouldHandle

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
