// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the ViewUtils
// object (views, number formatting, Rx schedulers, disposables, phone, password encoding, log,
// toast). An object, because callers import its member extension applyIoMain.
package cn.kt.baselib.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.widget.Toast
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object ViewUtils {
    // ---- views
    @JvmStatic fun show(v: View?) { v?.visibility = View.VISIBLE }
    @JvmStatic fun hide(v: View?) { v?.visibility = View.GONE }
    @JvmStatic fun gone(v: View?) { v?.visibility = View.GONE }
    @JvmStatic fun visible(v: View?) { v?.visibility = View.VISIBLE }
    @JvmStatic fun invisible(v: View?) { v?.visibility = View.INVISIBLE }
    @JvmStatic fun visibleView(v: View?) { v?.visibility = View.VISIBLE }
    @JvmStatic fun invisibleView(v: View?) { v?.visibility = View.INVISIBLE }
    @JvmStatic fun goneView(v: View?) { v?.visibility = View.GONE }
    @JvmStatic fun disable(v: View?) { v?.isEnabled = false }
    @JvmStatic fun enable(v: View?) { v?.isEnabled = true }

    // ---- numbers (null counts as 0)
    /** Two decimals by default ("12.50"), or a DecimalFormat [pattern] such as "##.##". */
    @JvmStatic @JvmOverloads
    fun format(d: Double?, pattern: String = "0.00"): String = formatDecimal(d, pattern)

    /** Up to two decimals ("25", "12.5"), or [pattern] (e.g. "##0.0"). */
    @JvmStatic @JvmOverloads
    fun formatNumber(d: Double?, pattern: String = "0.##"): String = formatDecimal(d, pattern)

    @JvmStatic fun formatPrice(d: Double?): String = formatDecimal(d, "0.##")
    @JvmStatic fun formatMoney(d: Double?): String = formatDecimal(d, "0.##")

    // ---- Rx: io -> main (Observable forms only observe on main; see Rx.kt)
    @JvmStatic fun <T> applySchedulers(f: Flowable<T>): Flowable<T> = f.ioToMainImpl()
    @JvmStatic fun <T> applySchedulers(o: Observable<T>): Observable<T> = o.toMainImpl()
    @JvmStatic fun <T> defaultScheduler(f: Flowable<T>): Flowable<T> = f.ioToMainImpl()
    @JvmStatic fun <T> defaultScheduler(o: Observable<T>): Observable<T> = o.toMainImpl()
    @JvmStatic fun <T> schedule(f: Flowable<T>): Flowable<T> = f.ioToMainImpl()
    @JvmStatic fun <T> schedule(o: Observable<T>): Observable<T> = o.toMainImpl()
    @JvmStatic fun <T> rxSchedule(f: Flowable<T>): Flowable<T> = f.ioToMainImpl()
    @JvmStatic fun <T> rxSchedule(o: Observable<T>): Observable<T> = o.toMainImpl()
    @JvmStatic fun <T> ioToMain(f: Flowable<T>): Flowable<T> = f.ioToMainImpl()
    @JvmStatic fun <T> ioToMain(o: Observable<T>): Observable<T> = o.toMainImpl()
    // observe on main
    @JvmStatic fun <T> toMainThread(o: Observable<T>): Observable<T> = o.toMainImpl()
    @JvmStatic fun <T> toMainThread(f: Flowable<T>): Flowable<T> = f.observeOn(AndroidSchedulers.mainThread())
    @JvmStatic fun <T> mainThread(f: Flowable<T>): Flowable<T> = f.observeOn(AndroidSchedulers.mainThread())
    @JvmStatic fun <T> mainThread(o: Observable<T>): Observable<T> = o.toMainImpl()
    @JvmStatic fun <T> observeMain(f: Flowable<T>): Flowable<T> = f.observeOn(AndroidSchedulers.mainThread())
    @JvmStatic fun <T> observeMain(o: Observable<T>): Observable<T> = o.toMainImpl()
    // subscribe on io
    @JvmStatic fun <T> ioThread(f: Flowable<T>): Flowable<T> = f.subscribeOn(Schedulers.io())
    @JvmStatic fun <T> subscribeIo(f: Flowable<T>): Flowable<T> = f.subscribeOn(Schedulers.io())

    /** io -> main, as an extension: `import cn.kt.baselib.utils.ViewUtils.applyIoMain`. */
    fun <T> Flowable<T>.applyIoMain(): Flowable<T> = ioToMainImpl()

    // ---- disposables tied to an owner (a BaseView, or an activity/fragment: disposed on destroy)
    @JvmStatic fun <D : Disposable> addDisposable(d: D, owner: Any?): D = bindToOwner(d, owner)
    @JvmStatic fun <D : Disposable> addDisposable4LifeCycle(d: D, owner: Any?): D = bindToOwner(d, owner)
    @JvmStatic fun <D : Disposable> addToLifecycle(d: D, owner: Any?): D = bindToOwner(d, owner)
    @JvmStatic fun <D : Disposable> bindTo(d: D, owner: Any?): D = bindToOwner(d, owner)

    // ---- phone
    /** Opens the dialer with [phone]; [ctx] is a Context (activity) or a Fragment. */
    @JvmStatic
    fun callPhone(ctx: Any?, phone: String?) {
        when (ctx) {
            is Context -> ctx.callPhone(phone)
            is Fragment -> ctx.callPhone(phone)
            is android.app.Fragment -> ctx.activity?.callPhone(phone)
        }
    }

    /** Whether [s] is a mainland mobile number. */
    @JvmStatic fun checkPhone(s: String?): Boolean = isPhoneNumber(s)

    /** Whether [s] is a mainland mobile number. */
    @JvmStatic fun isValidPhone(s: String?): Boolean = isPhoneNumber(s)

    /** A phone number for display, its middle digits hidden (138****1234). */
    @JvmStatic fun formatPhone(s: String?): String = s.hidePhone()

    // ---- password encoding and request signing: lowercase hex MD5
    @JvmStatic fun encrypt(s: String?): String = (s ?: "").md5()
    @JvmStatic fun encode(s: String?): String = (s ?: "").md5()
    @JvmStatic fun encryptPwd(s: String?): String = (s ?: "").md5()
    @JvmStatic fun md5(s: String?): String = (s ?: "").md5()

    /** The request signature: lowercase hex MD5 of [s]. */
    @JvmStatic fun sign(s: String?): String = (s ?: "").md5()

    // ---- misc
    /** Logs [msg]; [tag] is a tag string or the object logging (its class name is the tag). */
    @JvmStatic
    fun log(tag: Any?, msg: String?) {
        val t = when (tag) {
            null -> LOG_TAG
            is String -> tag
            else -> tag.javaClass.simpleName.ifEmpty { LOG_TAG }
        }
        Log.d(t, msg ?: "null")
    }

    @JvmStatic
    fun toast(ctx: Context?, msg: String?) {
        val c = ctx ?: AppContext.context ?: return
        if (!msg.isNullOrEmpty()) Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    }
}
