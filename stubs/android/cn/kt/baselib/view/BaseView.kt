// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the view contract
// that requests report to (loading, errors, disposables). The same type is also reachable as
// cn.kt.baselib.mvp/base.BaseView (typealiases).
package cn.kt.baselib.view

import io.reactivex.disposables.Disposable

interface BaseView {
    /** Keeps [d] so that it is disposed when the view goes away. */
    fun addDisposable(d: Disposable)

    /** Hides the loading indicator, then calls [onRequestFinish]. */
    fun dismissLoading()

    /** Hook called when a request has finished. It must not call [dismissLoading]. */
    fun onRequestFinish() {}

    fun showErrorMessage(msg: String)

    /** Shows the modal loading indicator; views without one ignore it. */
    fun showLoading(msg: String = "", cancelable: Boolean = true) {}

    /** Shows a short message; the same as [showErrorMessage] unless a view says otherwise. */
    fun showToast(msg: String) = showErrorMessage(msg)
}
