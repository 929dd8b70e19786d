// Stand-in for the base library (cn.kt.baselib), written from the app's callers: Rx scheduler
// helpers under the many names the app uses. Flowable "io to main" = subscribeOn(io) +
// observeOn(main). Observable sources here are view events (RxBinding) and permission requests,
// which must be subscribed on the main thread, so the Observable forms only observeOn(main).
@file:JvmName("RxKt")
package cn.kt.baselib.utils

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal fun <T> Flowable<T>.ioToMainImpl(): Flowable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

internal fun <T> Observable<T>.toMainImpl(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

// io -> main
fun <T> Flowable<T>.applySchedulers(): Flowable<T> = ioToMainImpl()
fun <T> Observable<T>.applySchedulers(): Observable<T> = toMainImpl()
fun <T> Single<T>.applySchedulers(): Single<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
fun <T> Maybe<T>.applySchedulers(): Maybe<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
fun <T> Flowable<T>.defaultScheduler(): Flowable<T> = ioToMainImpl()
fun <T> Observable<T>.defaultScheduler(): Observable<T> = toMainImpl()
fun <T> Flowable<T>.applyScheduler(): Flowable<T> = ioToMainImpl()
fun <T> Observable<T>.applyScheduler(): Observable<T> = toMainImpl()
fun <T> Flowable<T>.applyFlowableScheduler(): Flowable<T> = ioToMainImpl()
fun <T> Flowable<T>.applyFlowableSchedulers(): Flowable<T> = ioToMainImpl()
fun <T> Observable<T>.applyObservableSchedulers(): Observable<T> = toMainImpl()
fun <T> Observable<T>.ioMainObservable(): Observable<T> = toMainImpl()
fun <T> Flowable<T>.ioMain(): Flowable<T> = ioToMainImpl()
fun <T> Observable<T>.ioMain(): Observable<T> = toMainImpl()
fun <T> Flowable<T>.ioMainFlowable(): Flowable<T> = ioToMainImpl()
fun <T> Flowable<T>.withScheduler(): Flowable<T> = ioToMainImpl()
fun <T> Observable<T>.withScheduler(): Observable<T> = toMainImpl()
/** io -> main; it shows no loading (no view is given). */
fun <T> Flowable<T>.bindToView(): Flowable<T> = ioToMainImpl()
/** io -> main; it shows no loading (no view is given). */
fun <T> Flowable<T>.applyLoading(): Flowable<T> = ioToMainImpl()

// work on io
fun <T> Flowable<T>.applyLifeCycle(): Flowable<T> = subscribeOn(Schedulers.io())
fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())
fun <T> Observable<T>.ioScheduler(): Observable<T> = subscribeOn(Schedulers.io())
fun <T> Flowable<T>.subscribeIo(): Flowable<T> = subscribeOn(Schedulers.io())
/** What follows runs on io (observeOn(io)). */
fun <T> Flowable<T>.io(): Flowable<T> = observeOn(Schedulers.io())

// on main
fun <T> Flowable<T>.mainScheduler(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T> Flowable<T>.observeMain(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T> Observable<T>.observeMain(): Observable<T> = toMainImpl()
fun <T> Flowable<T>.main(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T> Observable<T>.ofMain(): Observable<T> = toMainImpl()
fun <T> Flowable<T>.ofMain(): Flowable<T> = observeOn(AndroidSchedulers.mainThread())
