// Stand-in for the base library (cn.kt.baselib), written from the app's callers: screen metrics.
package cn.kt.baselib.utils

import android.content.Context

object ScreenUtils {
    /** Screen width in pixels. */
    @JvmStatic
    fun getScreenWidth(ctx: Context?): Int =
        (ctx ?: AppContext.context)?.resources?.displayMetrics?.widthPixels ?: 0

    /** Screen height in pixels. */
    @JvmStatic
    fun getScreenHeight(ctx: Context?): Int =
        (ctx ?: AppContext.context)?.resources?.displayMetrics?.heightPixels ?: 0

    @JvmStatic
    fun dp2px(ctx: Context?, dp: Float): Int =
        ((ctx ?: AppContext.context)?.resources?.displayMetrics?.density ?: 1f).let { (dp * it + 0.5f).toInt() }
}
