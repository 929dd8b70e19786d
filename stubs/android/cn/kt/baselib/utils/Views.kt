// Stand-in for the base library (cn.kt.baselib), written from the app's callers: view visibility
// helpers (receiver forms; the argument forms are in ViewArgs.kt).
@file:JvmName("ViewsKt")
package cn.kt.baselib.utils

import android.view.View
import android.widget.TextView

fun View?.show() { this?.visibility = View.VISIBLE }
fun View?.hide() { this?.visibility = View.GONE }
fun View?.gone() { this?.visibility = View.GONE }
fun View?.visible() { this?.visibility = View.VISIBLE }
fun View?.invisible() { this?.visibility = View.INVISIBLE }

/** Hides a text that does not apply to the screen (GONE). */
fun TextView?.mask() { this?.visibility = View.GONE }
