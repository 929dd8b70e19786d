// Stand-in for the base library (cn.kt.baselib): the argument forms of the disposable helpers (a
// separate file: same JVM signatures as the receiver forms in Disposables.kt).
@file:JvmName("DisposableArgsKt")
package cn.kt.baselib.utils

import cn.kt.baselib.view.BaseView
import io.reactivex.disposables.Disposable

fun <D : Disposable> addDisposable(d: D, view: BaseView?): D = bindToOwner(d, view)
fun <D : Disposable> bindDisposable(d: D, owner: Any?): D = bindToOwner(d, owner)
