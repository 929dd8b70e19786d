// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the base activity
// with a loading dialog and a disposable bag.
package cn.kt.baselib.activity

import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.view.Loading
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseActivity : AppCompatActivity(), BaseView {
    private val disposables = CompositeDisposable()
    private val loading = Loading()

    /** The right-hand text of the screen's own title row (id `tv_right`). */
    val rightView: TextView
        get() = findViewById(resources.getIdentifier("tv_right", "id", packageName))

    override fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    open fun showLoading(msg: String = "", cancelable: Boolean = true) = loading.show(this, msg, cancelable)

    fun showLoading(canCancel: Boolean, msg: String? = null) = showLoading(msg ?: "", canCancel)
    fun showDialog(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showProgress(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showProgressDialog(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showLoadingDialog() = showLoading()
    open fun setLoading(show: Boolean = true) = if (show) showLoading() else dismissLoading()
    fun hideLoading() = dismissLoading()

    override fun dismissLoading() {
        loading.dismiss()
        onRequestFinish()
    }

    override fun showErrorMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** Hook for the app's logout; the app keeps its own session keys. */
    open fun logout() {}

    override fun onDestroy() {
        loading.dismiss()
        disposables.clear()
        super.onDestroy()
    }
}
