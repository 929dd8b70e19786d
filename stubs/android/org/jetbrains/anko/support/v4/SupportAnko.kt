// Stand-in for Anko's support-v4 fragment helpers (org.jetbrains.anko 0.10.8 is not served here).
@file:JvmName("SupportAnkoStandIn")
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = AnkoInternals.bundleOf(params)
    return this
}

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(AnkoInternals.createIntent(requireActivity(), T::class.java, params))

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(requireActivity(), T::class.java, params)

fun Fragment.toast(message: CharSequence): Toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).apply { show() }

fun Fragment.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
