// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the view contract
// that requests report to (loading, errors, disposables).
package cn.kt.baselib.view

import io.reactivex.disposables.Disposable

interface BaseView {
    /** Keeps [d] so that it is disposed when the view goes away. */
    fun addDisposable(d: Disposable)

    /** Hides the loading indicator, then calls [onRequestFinish]. */
    fun dismissLoading()

    /** Hook called when a request has finished. */
    fun onRequestFinish() {}

    fun showErrorMessage(msg: String)
}
