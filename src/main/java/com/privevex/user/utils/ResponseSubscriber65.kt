/*
 * Adapts RespSubscriber to a caller-supplied success lambda. Results from the parent's onSuccess
 * are forwarded to it, while errors get only the parent's onError handling. showToast answers with
 * the flag fixed at construction.
 */
package com.privevex.user.utils

import cn.kt.baselib.view.BaseView
import com.privevex.user.net.RespSubscriber

/**
 * response 扩展函数使用的订阅者，成功结果交给传入的回调
 */
class ResponseSubscriber65<T> : RespSubscriber<T> {
    /**
     * 作为 showToast() 的返回值
     */
    private val shouldHandle: Boolean
    private val baseView: BaseView
    private val onSuccessCallback: (String?, T?) -> Unit

    constructor(
        onSuccess: (String?, T?) -> Unit,
        shouldHandleError: Boolean,
        view: BaseView,
        baseView: BaseView
    ) : super(baseView) {
        this.onSuccessCallback = onSuccess
        shouldHandle = shouldHandleError
        this.baseView = view
    }

    override fun onSuccess(resp: T?, msg: String?) {
        // The order is swapped: the parent gives (resp, msg), and the callback receives (msg,
        // resp).
        onSuccessCallback(msg, resp)
    }

    protected override fun showToast(): Boolean {
        return shouldHandle
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
