// Stand-in for the base library (cn.kt.baselib), written from the app's callers: number and money
// formatting. Null counts as 0. format() keeps two decimals ("12.50"); the others show up to two
// decimals without trailing zeros ("25", "12.5"). Rounding is half-up.
@file:JvmName("NumbersKt")
package cn.kt.baselib.utils

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Formats [d] (null as 0) with a DecimalFormat [pattern]. */
fun formatDecimal(d: Number?, pattern: String): String {
    val f = DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.CHINA))
    f.roundingMode = RoundingMode.HALF_UP
    val v = d?.toDouble() ?: 0.0
    val s = f.format(if (v.isNaN() || v.isInfinite()) 0.0 else v)
    // "-0" is shown as "0"
    return if (s.startsWith("-") && s.trimStart('-').all { it == '0' || it == '.' }) s.substring(1) else s
}

/** Two decimals by default ("12.50"); any DecimalFormat pattern, e.g. "##.##". */
fun Double?.format(pattern: String = "0.00"): String = formatDecimal(this, pattern)

/** Up to two decimals ("25", "12.5"), or the given pattern. */
fun Double?.formatNumber(pattern: String = "0.##"): String = formatDecimal(this, pattern)

fun Double?.formatMoney(): String = formatDecimal(this, "0.##")
fun Double?.toMoney(): String = formatDecimal(this, "0.##")
fun Double?.withDecimal(): String = formatDecimal(this, "0.##")
fun Double?.toDecimalString(): String = formatDecimal(this, "0.##")
fun Double?.toStringEx(): String = formatDecimal(this, "0.##")

/** A money amount, up to two decimals. */
fun aT(d: Double?): String = formatDecimal(d, "0.##")
