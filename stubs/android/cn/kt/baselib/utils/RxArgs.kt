// Stand-in for the base library (cn.kt.baselib): the argument forms of applySchedulers (a separate
// file: same JVM signatures as the receiver forms).
@file:JvmName("RxArgsKt")
package cn.kt.baselib.utils

import io.reactivex.Flowable
import io.reactivex.Observable

fun <T> applySchedulers(f: Flowable<T>): Flowable<T> = f.ioToMainImpl()
fun <T> applySchedulers(o: Observable<T>): Observable<T> = o.toMainImpl()
