// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a subscriber for
// API replies of the form {"code", "msg", "data"}. Subclass it anonymously with the data type
// (`object : DataSubscriber<Order>(true, view, view) { override fun onSuccess(data: Order?) }`);
// the type is read from that generic superclass. Code 0 calls onSuccess; any other code (or a
// failure) shows msg as a toast when showError is true. The view's loading is always dismissed,
// and the subscriber registers with the view so it is disposed with it.
package cn.kt.baselib.net

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.subscribers.DisposableSubscriber
import okhttp3.ResponseBody
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class DataSubscriber<T> @JvmOverloads constructor(
    private val showError: Boolean,
    view: BaseView?,
    view2: BaseView? = null
) : DisposableSubscriber<Any>() {

    private val view: BaseView? = view
    private val view2: BaseView? = view2?.takeIf { it !== view }
    private val dataType: Type = resolveType()

    init {
        view?.addDisposable(this)
    }

    /** Called with the reply's data when code is 0. */
    open fun onSuccess(data: T?) {}

    /** Called with the reply's msg and data when code is 0; by default calls [onSuccess] (data). */
    open fun onSuccess(msg: String?, data: T?) = onSuccess(data)

    /** Called with the reply's code and msg (code -1 for a failure without a reply). */
    open fun onError(code: Int, msg: String) {
        if (showError) view?.showErrorMessage(msg)
    }

    override fun onNext(t: Any) {
        finishLoading()
        val json: JsonObject = try {
            when (t) {
                is ResponseBody -> t.use { JsonParser.parseReader(it.charStream()) }
                is JsonElement -> t
                is String -> JsonParser.parseString(t)
                else -> gson.toJsonTree(t)
            }.asJsonObject
        } catch (e: Exception) {
            e.printStackTrace()
            onError(-1, PARSE_ERROR)
            return
        }
        val code = json.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
        val msg = json.get("msg")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        if (code != 0) {
            onError(code, msg.ifEmpty { REQUEST_ERROR })
            return
        }
        val data: T? = try {
            val el = json.get("data")
            if (el == null || el.isJsonNull) null else gson.fromJson<T>(el, dataType)
        } catch (e: Exception) {
            e.printStackTrace()
            onError(-1, PARSE_ERROR)
            return
        }
        onSuccess(msg, data)
    }

    override fun onError(t: Throwable) {
        t.printStackTrace()
        finishLoading()
        val msg = when (t) {
            is ConnectException, is UnknownHostException, is SocketTimeoutException -> NETWORK_ERROR
            is IOException -> NETWORK_ERROR
            else -> t.message?.takeIf { it.isNotEmpty() } ?: REQUEST_ERROR
        }
        onError(-1, msg)
    }

    override fun onComplete() {}

    private fun finishLoading() {
        view?.dismissLoading()
        view2?.dismissLoading()
    }

    private fun resolveType(): Type {
        var c: Class<*> = javaClass
        while (c.superclass != null && c.superclass != DataSubscriber::class.java) c = c.superclass
        val sup = c.genericSuperclass
        if (sup is ParameterizedType) {
            val arg = sup.actualTypeArguments[0]
            if (arg !is TypeVariable<*>) return arg
        }
        return JsonElement::class.java
    }
}

// Kept out of the class: a companion would become the `this` of `object : DataSubscriber<X>(true, this, this)`.
private val gson = Gson()
private const val NETWORK_ERROR = "网络连接失败，请检查网络"
private const val PARSE_ERROR = "数据解析错误"
private const val REQUEST_ERROR = "请求出错"
