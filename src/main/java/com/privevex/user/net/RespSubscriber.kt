package com.privevex.user.net

import cn.kt.baselib.view.BaseView
import com.privevex.user.api.ResponseSubscriber

/**
 * ResponseSubscriber with the names most screens use: showToast() decides whether errors are
 * shown, onError(code, msg) receives them.
 */
abstract class RespSubscriber<T>(view: BaseView?) : ResponseSubscriber<T>(view) {

    protected open fun showToast(): Boolean = true

    open fun onError(code: Int, msg: String) {
        super.showError(code, msg)
    }

    override fun shouldHandleError(): Boolean = showToast()

    override fun showError(code: Int, message: String) = onError(code, message)
}
