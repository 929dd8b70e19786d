// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the base fragment
// that inflates its layout and calls onFirstVisibleToUser once.
package cn.kt.baselib.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.kt.baselib.utils.AppContext
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.view.Loading
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment(), BaseView {
    private val disposables = CompositeDisposable()
    private val loading = Loading()
    private var firstVisibleDone = false

    open fun contentViewId(): Int = 0
    open fun getLayoutId(): Int = 0
    open fun getContentViewId(): Int = 0

    /** Called once, the first time the fragment is visible with its view. */
    open fun onFirstVisibleToUser() {}
    open fun initViews() {}
    open fun initData() {}
    open fun useImmersionBar(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val id = listOf(contentViewId(), getLayoutId(), getContentViewId()).firstOrNull { it != 0 } ?: return null
        return inflater.inflate(id, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        initData()
    }

    override fun onResume() {
        super.onResume()
        checkFirstVisible()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isResumed) checkFirstVisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) checkFirstVisible()
    }

    private fun checkFirstVisible() {
        if (!firstVisibleDone && view != null && userVisibleHint && !isHidden) {
            firstVisibleDone = true
            onFirstVisibleToUser()
        }
    }

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    override fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    /** Shows the modal loading dialog on the host activity. */
    override fun showLoading(msg: String, cancelable: Boolean) = loading.show(activity, msg, cancelable)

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
        if (msg.isEmpty()) return
        activity?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun onAttach(context: Context?) {
        AppContext.remember(context)
        super.onAttach(context)
    }

    override fun onDestroyView() {
        loading.dismiss()
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        loading.dismiss()
        disposables.clear()
        super.onDestroy()
    }
}
