/*
 * Adapts RespSubscriber to caller-supplied lambdas. The parent reports each result through
 * onSuccess or onError, and this class forwards it to the stored callbacks. Errors pass through
 * the parent's handling first, then reach showErrorCallback. showToast answers with the flag fixed
 * at construction.
 */
package com.privevex.user.utils

import cn.kt.baselib.view.BaseView
import com.privevex.user.net.RespSubscriber

/**
 * response 扩展函数使用的订阅者，成功结果交给传入的回调，
 * 出错时在父类处理之后再调用传入的错误回调
 */
class ChainedResponseSubscriber<T> : RespSubscriber<T> {
    /**
     * 作为 showToast() 的返回值
     */
    private val shouldHandle: Boolean
    private val baseView: BaseView
    private val onSuccessCallback: (String?, T?) -> Unit
    private val showErrorCallback: (Int, String) -> Unit

    /**
     * The baseView argument goes to the parent constructor, while the baseView field keeps the
     * view argument.
     */
    constructor(
        onSuccess: (String?, T?) -> Unit,
        shouldHandleError: Boolean,
        showError: (Int, String) -> Unit,
        view: BaseView,
        baseView: BaseView
    ) : super(baseView) {
        this.onSuccessCallback = onSuccess
        this.showErrorCallback = showError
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

    /**
     * @param code Int 错误码
     * @param msg String  错误信息
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // This runs after super.onError, so the caller's callback sees the error only once the
        // parent has handled it.
        showErrorCallback(code, msg)
    }
}
