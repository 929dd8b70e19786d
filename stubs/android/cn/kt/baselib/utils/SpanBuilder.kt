// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a chainable
// builder of styled text. Ranges are [start, end) and are clamped to the text; sizes are sp;
// colors are @ColorRes ids (resolved with the context given, or the app's).
package cn.kt.baselib.utils

import android.content.Context
import android.graphics.Typeface
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

class SpanBuilder(text: CharSequence?) {
    private val sb = SpannableStringBuilder(text ?: "")

    private fun span(what: Any, start: Int, end: Int): SpanBuilder {
        val s = start.coerceIn(0, sb.length)
        val e = end.coerceIn(s, sb.length)
        if (e > s) sb.setSpan(what, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    private fun colorOf(ctx: Context?, @ColorRes res: Int): Int {
        val c = ctx ?: AppContext.context ?: return 0xFF333333.toInt()
        return try {
            ContextCompat.getColor(c, res)
        } catch (e: Exception) {
            // not a resource id: a color value
            res
        }
    }

    private fun defaultColor(): Int {
        val c = AppContext.context ?: return 0xFF333333.toInt()
        val id = c.resources.getIdentifier("colorAccent", "color", c.packageName)
        return if (id != 0) ContextCompat.getColor(c, id) else 0xFF333333.toInt()
    }

    // ---- color
    fun color(ctx: Context?, start: Int, end: Int, @ColorRes color: Int) =
        span(ForegroundColorSpan(colorOf(ctx, color)), start, end)

    fun setColor(ctx: Context?, start: Int, end: Int, @ColorRes color: Int) = color(ctx, start, end, color)

    /** The app's accent color (colorAccent) over [start, end). */
    fun setColor(start: Int, end: Int) = span(ForegroundColorSpan(defaultColor()), start, end)

    fun foregroundColor(ctx: Context?, start: Int, end: Int, @ColorRes color: Int) = color(ctx, start, end, color)

    fun setForegroundColor(ctx: Context?, start: Int, end: Int, @ColorRes color: Int) = color(ctx, start, end, color)

    // ---- size (sp)
    fun size(start: Int, end: Int, sp: Int = DEFAULT_SIZE) = span(AbsoluteSizeSpan(sp, true), start, end)
    fun setSize(start: Int, end: Int, sp: Int = DEFAULT_SIZE) = size(start, end, sp)
    fun textSize(start: Int, end: Int, sp: Int = DEFAULT_SIZE) = size(start, end, sp)
    fun setTextSize(start: Int, end: Int, sp: Int = DEFAULT_SIZE) = size(start, end, sp)
    fun applySize(start: Int, end: Int, sp: Int = DEFAULT_SIZE) = size(start, end, sp)

    // ---- style
    /** Bold over [start, end). */
    fun style(start: Int, end: Int) = span(StyleSpan(Typeface.BOLD), start, end)

    /** Bold over [start, end), and [sp] as its size when not 0. */
    fun setStyle(start: Int, end: Int, sp: Int = 0): SpanBuilder {
        style(start, end)
        if (sp > 0) size(start, end, sp)
        return this
    }

    fun build(): SpannableStringBuilder = sb

    override fun toString(): String = sb.toString()

    companion object {
        /** The size used when none is given (sp). */
        const val DEFAULT_SIZE = 14
    }
}
