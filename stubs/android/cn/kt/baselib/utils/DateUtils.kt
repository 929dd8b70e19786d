// Stand-in for the base library (cn.kt.baselib), written from the app's callers: date parsing and
// formatting (SimpleDateFormat, Locale.CHINA). Never throws: a bad or null string parses to 0.
package cn.kt.baselib.utils

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    const val SERVER_TIME = "yyyy-MM-dd HH:mm:ss"
    const val DEFAULT_TIME = "yyyy-MM-dd HH:mm"

    private fun formatter(pattern: String): SimpleDateFormat? = try {
        SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Millis of [s] read with [pattern]; 0 when null, blank or not parseable. */
    @JvmStatic
    @JvmOverloads
    fun parse(s: String?, pattern: String = SERVER_TIME): Long {
        val text = s?.trim()
        if (text.isNullOrEmpty()) return 0
        val f = formatter(pattern) ?: return 0
        val pos = ParsePosition(0)
        val d: Date? = try {
            f.parse(text, pos)
        } catch (e: Exception) {
            null
        }
        if (d != null) return d.time
        // a shorter server form ("yyyy-MM-dd HH:mm" or "yyyy-MM-dd") still reads
        for (p in arrayOf(SERVER_TIME, DEFAULT_TIME, "yyyy-MM-dd")) {
            if (p == pattern) continue
            val other = formatter(p)?.let { o -> try { o.parse(text, ParsePosition(0)) } catch (e: Exception) { null } }
            if (other != null) return other.time
        }
        return 0
    }

    /** Millis of a server time ("yyyy-MM-dd HH:mm:ss"); 0 when not parseable. */
    @JvmStatic
    fun parseTime(s: String?): Long = parse(s, SERVER_TIME)

    @JvmStatic
    fun parseToMillis(s: String?, pattern: String): Long = parse(s, pattern)

    /** [millis] formatted with [pattern]; "" when the pattern is invalid. */
    @JvmStatic
    fun format(millis: Long, pattern: String): String = formatter(pattern)?.format(Date(millis)) ?: ""

    @JvmStatic
    @JvmOverloads
    fun formatTime(millis: Long, pattern: String = DEFAULT_TIME): String = format(millis, pattern)

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = format(millis, pattern)

    /**
     * A friendly time for a server time string: "刚刚" (under a minute), "x分钟前" (under an hour),
     * "今天 HH:mm", "昨天 HH:mm", "MM-dd HH:mm" this year, else "yyyy-MM-dd". The input itself
     * when it does not parse.
     */
    @JvmStatic
    fun formatDisplayTime(s: String?): String {
        val t = parse(s, SERVER_TIME)
        if (t == 0L) return s ?: ""
        val now = System.currentTimeMillis()
        val diff = now - t
        if (diff in 0 until 60_000L) return "刚刚"
        if (diff in 60_000L until 3_600_000L) return "${diff / 60_000L}分钟前"
        val then = Calendar.getInstance(Locale.CHINA).apply { timeInMillis = t }
        val today = Calendar.getInstance(Locale.CHINA).apply { timeInMillis = now }
        val sameYear = then.get(Calendar.YEAR) == today.get(Calendar.YEAR)
        val dayDiff = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
        return when {
            sameYear && dayDiff == 0 -> "今天 " + format(t, "HH:mm")
            sameYear && dayDiff == 1 -> "昨天 " + format(t, "HH:mm")
            sameYear -> format(t, "MM-dd HH:mm")
            else -> format(t, "yyyy-MM-dd")
        }
    }
}
