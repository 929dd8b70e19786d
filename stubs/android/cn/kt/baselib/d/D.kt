// Stand-in for the base library (cn.kt.baselib): the names a few callers import from package
// cn.kt.baselib.d. They are the cn.kt.baselib.utils ones under this package.
@file:JvmName("DKt")
package cn.kt.baselib.d

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import cn.kt.baselib.utils.applySchedulers as utilsApplySchedulers
import cn.kt.baselib.utils.bindToOwner
import cn.kt.baselib.utils.isPhoneNumber
import cn.kt.baselib.utils.md5 as utilsMd5

typealias ViewUtils = cn.kt.baselib.utils.ViewUtils
typealias JsonExt = cn.kt.baselib.utils.JsonExt

fun <T> Flowable<T>.applySchedulers(): Flowable<T> = utilsApplySchedulers()
fun <T> Observable<T>.applySchedulers(): Observable<T> = utilsApplySchedulers()

fun String.md5(): String = utilsMd5()

/** Whether this is a mainland mobile number (11 digits starting with 1). */
fun String?.isPhoneNumer(): Boolean = isPhoneNumber(this)

/** Ties this disposable to [owner]'s life (see cn.kt.baselib.utils.bindToOwner). */
fun <D : Disposable> D.disposable(owner: Any?): D = bindToOwner(this, owner)
