// Stand-in for the base library (cn.kt.baselib), written from the app's callers: logging through
// android.util.Log.
@file:JvmName("LogKt")
package cn.kt.baselib.utils

import android.util.Log

const val LOG_TAG = "baselib"

fun log(msg: Any?) {
    Log.d(LOG_TAG, msg.toString())
}

fun logD(msg: String?) {
    Log.d(LOG_TAG, msg ?: "null")
}

fun logi(msg: String?) {
    Log.i(LOG_TAG, msg ?: "null")
}
