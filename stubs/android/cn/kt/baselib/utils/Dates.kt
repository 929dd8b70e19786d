// Stand-in for the base library (cn.kt.baselib), written from the app's callers: date/time helpers.
// The server's format is "yyyy-MM-dd HH:mm:ss"; times are epoch millis. Locale.CHINA; nothing
// here throws on a bad or null string (parsing then gives 0).
@file:JvmName("DatesKt")
package cn.kt.baselib.utils

/** Millis of this date string, or 0 when it is null or does not parse. */
fun String?.parseDate(pattern: String = "yyyy-MM-dd HH:mm:ss"): Long = DateUtils.parse(this, pattern)

/** Millis of this date string, or 0 when it is null or does not parse. */
fun String?.toMillis(pattern: String = "yyyy-MM-dd HH:mm:ss"): Long = DateUtils.parse(this, pattern)

/** This time (millis) as a date string, default "yyyy-MM-dd HH:mm:ss". */
fun Long.format(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = DateUtils.format(this, pattern)

fun Long.formatTo(pattern: String): String = DateUtils.format(this, pattern)
fun Long.formatDate(pattern: String): String = DateUtils.format(this, pattern)
fun Long.toTime(pattern: String = "yyyy-MM-dd HH:mm"): String = DateUtils.format(this, pattern)
fun Long.toTimeString(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = DateUtils.format(this, pattern)

/** [millis] as "yyyy-MM-dd HH:mm" (or [pattern]). */
fun formatTime(millis: Long, pattern: String = DateUtils.DEFAULT_TIME): String = DateUtils.format(millis, pattern)
