// Stand-in for Anko's intent helpers (org.jetbrains.anko 0.10.8 is not served here).
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {
    @JvmStatic
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) fillIntentArguments(intent, params)
        return intent
    }

    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        ctx.startActivity(createIntent(ctx, activity, params))
    }

    @JvmStatic
    fun internalStartActivityForResult(act: Activity, activity: Class<out Activity>, requestCode: Int, params: Array<out Pair<String, Any?>>) {
        act.startActivityForResult(createIntent(act, activity, params), requestCode)
    }

    @JvmStatic
    fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any?>>) {
        // Builds the whole Bundle first, so a value of an unsupported type leaves the intent
        // without any of this call's extras, unlike Anko, which puts each pair on the intent in
        // turn and throws AnkoException.
        intent.putExtras(bundleOf(params))
    }

    @JvmStatic
    fun bundleOf(params: Array<out Pair<String, Any?>>): Bundle {
        val b = Bundle()
        for ((k, v) in params) {
            when (v) {
                null -> b.putSerializable(k, null)
                is Int -> b.putInt(k, v)
                is Long -> b.putLong(k, v)
                is CharSequence -> b.putCharSequence(k, v)
                is String -> b.putString(k, v)
                is Float -> b.putFloat(k, v)
                is Double -> b.putDouble(k, v)
                is Char -> b.putChar(k, v)
                is Short -> b.putShort(k, v)
                is Boolean -> b.putBoolean(k, v)
                is Parcelable -> b.putParcelable(k, v)
                is Serializable -> b.putSerializable(k, v)
                is Bundle -> b.putBundle(k, v)
                is IntArray -> b.putIntArray(k, v)
                is Array<*> -> @Suppress("UNCHECKED_CAST") when {
                    v.isArrayOf<String>() -> b.putStringArray(k, v as Array<String>)
                    v.isArrayOf<Parcelable>() -> b.putParcelableArray(k, v as Array<Parcelable>)
                    else -> b.putSerializable(k, v)
                }
                else -> throw IllegalArgumentException("Intent extra $k has wrong type ${v.javaClass.name}")
            }
        }
        return b
    }
}
