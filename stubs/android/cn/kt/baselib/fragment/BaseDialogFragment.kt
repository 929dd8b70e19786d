// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the base dialog
// fragment with one result-callback slot (type, data) that callers set and read under several
// names, a state-loss-safe show, and the BaseView contract (loading shown on the host activity).
package cn.kt.baselib.fragment

import android.app.Dialog
import android.content.Context
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.Toast
import cn.kt.baselib.utils.AppContext
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.view.Loading
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** A read-only view of a dialog's callback slot. */
interface OnDialogResult<T> {
    fun onResult(type: Int, data: T?)
}

/** The same slot read as a selection listener. */
interface OnDialogSelect<T> {
    fun onSelect(type: Int, data: T?)
}

/** Calls a dialog callback; `callback?.onResult(type, data)` is the same as `invoke`. */
fun <T> ((Int, T?) -> Unit).onResult(type: Int, data: T?) = invoke(type, data)

abstract class BaseDialogFragment<T> : DialogFragment(), BaseView {
    companion object {
        /** Calls a dialog callback; visible in subclasses and their nested classes. */
        fun <R> ((Int, R?) -> Unit).onResult(type: Int, data: R?) = invoke(type, data)
    }

    private val disposables = CompositeDisposable()
    private val loading = Loading()

    /** The result callback: (type, data). Set by assignment or by [setCallback] and its aliases. */
    @set:JvmName("assignCallback")
    var callback: ((Int, T?) -> Unit)? = null

    fun setCallback(cb: ((Int, T?) -> Unit)?) {
        callback = cb
    }

    fun setOnTimeSelected(cb: ((Int, T?) -> Unit)?) = setCallback(cb)

    fun setOnSelectListener(cb: ((Int, T?) -> Unit)?) = setCallback(cb)

    fun setOnResultListener(cb: ((Int, T?) -> Unit)?) = setCallback(cb)

    /** The callback slot as an `onResult` listener; null when no callback is set. */
    val listener: OnDialogResult<T>?
        get() = callback?.let { cb ->
            object : OnDialogResult<T> {
                override fun onResult(type: Int, data: T?) = cb(type, data)
            }
        }

    /** The same slot, under another name. */
    val dataResult: OnDialogResult<T>?
        get() = listener

    /** The same slot as an `onSelect` listener. */
    val selectListener: OnDialogSelect<T>?
        get() = callback?.let { cb ->
            object : OnDialogSelect<T> {
                override fun onSelect(type: Int, data: T?) = cb(type, data)
            }
        }

    /** Shows the dialog unless it is already added; survives a saved state (commitAllowingStateLoss). */
    fun showDialog(fm: FragmentManager, tag: String?) {
        if (isAdded || fm.isDestroyed) return
        fm.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    /** Another name for [showDialog]. */
    fun a(fm: FragmentManager, tag: String?) = showDialog(fm, tag)

    fun setDialogStyle(style: Int, theme: Int) = setStyle(style, theme)

    fun currentDialog(): Dialog? = dialog

    /** The dialog's content view; throws while there is none (as later support libraries do). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    /** Dismisses this dialog itself (not the loading indicator). */
    fun dismissDialog() {
        if (fragmentManager != null) dismissAllowingStateLoss()
    }

    override fun onAttach(context: Context?) {
        AppContext.remember(context)
        super.onAttach(context)
    }

    override fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    /** Shows the modal loading dialog on the host activity. */
    override fun showLoading(msg: String, cancelable: Boolean) = loading.show(activity, msg, cancelable)

    fun showLoading(canCancel: Boolean, msg: String? = null) = showLoading(msg ?: "", canCancel)
    fun showProgress(cancelable: Boolean = true) = showLoading("", cancelable)
    fun showLoadingDialog() = showLoading()
    fun hideLoading() = dismissLoading()

    override fun dismissLoading() {
        loading.dismiss()
        onRequestFinish()
    }

    override fun showErrorMessage(msg: String) {
        if (msg.isEmpty()) return
        (activity ?: AppContext.context)?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun onDestroyView() {
        loading.dismiss()
        super.onDestroyView()
    }

    override fun onDestroy() {
        loading.dismiss()
        disposables.clear()
        super.onDestroy()
    }
}
