// Stand-in for the base library (cn.kt.baselib), written from the app's callers: "dispose this when
// its owner is destroyed", under the many names the app uses. One rule: an owner that is a
// BaseView keeps it (addDisposable, disposed with the view); another LifecycleOwner (an activity
// or fragment) disposes it on ON_DESTROY; anything else leaves it alone. Each returns the
// disposable, for chaining.
@file:JvmName("DisposablesKt")
package cn.kt.baselib.utils

import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import cn.kt.baselib.view.BaseView
import io.reactivex.disposables.Disposable

/** Ties [d] to [owner]'s life (see the file comment). */
fun <D : Disposable> bindToOwner(d: D, owner: Any?): D {
    when (owner) {
        is BaseView -> owner.addDisposable(d)
        is LifecycleOwner -> {
            val lifecycle = owner.lifecycle
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                d.dispose()
            } else {
                lifecycle.addObserver(object : GenericLifecycleObserver {
                    override fun onStateChanged(source: LifecycleOwner?, event: Lifecycle.Event?) {
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            d.dispose()
                            lifecycle.removeObserver(this)
                        }
                    }
                })
            }
        }
    }
    return d
}

fun <D : Disposable> D.autoDispose(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.disposeBy(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.disposeWith(owner: Any?): D = bindToOwner(this, owner)
/** Ties this to [owner] (the one-argument form; `dispose()` still disposes at once). */
fun <D : Disposable> D.dispose(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.bindLifecycle(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.bindToLifecycle(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.bindActivity(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.addTo(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.addToLifecycle(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.safeAutoDispose(owner: Any?): D = bindToOwner(this, owner)
fun <D : Disposable> D.addDisposable(view: BaseView?): D = bindToOwner(this, view)
