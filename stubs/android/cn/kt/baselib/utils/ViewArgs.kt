// Stand-in for the base library (cn.kt.baselib), written from the app's callers: view visibility
// helpers taking the view as an argument (a separate file: same JVM signatures as the receiver forms).
@file:JvmName("ViewArgsKt")
package cn.kt.baselib.utils

import android.view.View

fun show(v: View?) { v?.visibility = View.VISIBLE }
fun hide(v: View?) { v?.visibility = View.GONE }
fun gone(v: View?) { v?.visibility = View.GONE }
fun visible(v: View?) { v?.visibility = View.VISIBLE }
fun invisible(v: View?) { v?.visibility = View.INVISIBLE }
fun showView(v: View?) { v?.visibility = View.VISIBLE }
fun hideView(v: View?) { v?.visibility = View.GONE }
fun invisibleView(v: View?) { v?.visibility = View.INVISIBLE }
