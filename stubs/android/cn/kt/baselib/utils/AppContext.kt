// Stand-in for the base library (cn.kt.baselib): keeps the application context that the base
// activity and fragment see, for helpers whose callers pass none (Compressor, toast, log).
package cn.kt.baselib.utils

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object AppContext {
    @Volatile
    var context: Context? = null
        private set

    /** Keeps [ctx]'s application context (the newest one, should the application change). */
    fun remember(ctx: Context?) {
        val app = ctx?.applicationContext ?: ctx ?: return
        if (context !== app) context = app
    }
}
