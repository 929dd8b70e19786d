// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the base activity
// with a loading dialog and a disposable bag.
package cn.kt.baselib.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.utils.AppContext
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.view.Loading
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity(), BaseView {
    companion object {
        /** What logging out does, set by the app (it clears the app's login data). */
        var onLogout: ((BaseActivity) -> Unit)? = null
    }

    private val disposables = CompositeDisposable()
    private val loading = Loading()
    private var fallbackRightView: TextView? = null

    /** The right-hand text of the screen's own title row (id `tv_right`). */
    open val rightView: TextView
        get() {
            val id = resources.getIdentifier("tv_right", "id", packageName)
            val v = if (id != 0) findViewById<TextView?>(id) else null
            return v ?: fallbackRightView ?: TextView(this).also { fallbackRightView = it }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppContext.remember(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun addDisposable(d: Disposable) {
        if (isDestroyedCompat()) d.dispose() else disposables.add(d)
    }

    /** Shows the modal loading dialog; with [cancelable] false, back and outside taps keep it. */
    override fun showLoading(msg: String, cancelable: Boolean) = loading.show(this, msg, cancelable)

    fun showLoading(canCancel: Boolean, msg: String? = null) = showLoading(msg ?: "", canCancel)
    fun showDialog(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showProgress(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showProgressDialog(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showLoadingDialog() = showLoading()
    open fun setLoading(show: Boolean = true) = if (show) showLoading() else dismissLoading()
    fun hideLoading() = dismissLoading()

    /** Whether the loading dialog is on screen. */
    val isLoading: Boolean get() = loading.isShowing

    override fun dismissLoading() {
        loading.dismiss()
        onRequestFinish()
    }

    override fun showErrorMessage(msg: String) {
        if (msg.isNotEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** Logs the user out through [onLogout]: the app keeps its own session keys. */
    open fun logout() {
        onLogout?.invoke(this)
    }

    private fun isDestroyedCompat(): Boolean = isDestroyed

    override fun onDestroy() {
        loading.dismiss()
        disposables.clear()
        super.onDestroy()
    }
}
