// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the JsonExt reads
// as extensions on a Gson JsonObject (lenient: missing or null gives "" / 0.0).
@file:JvmName("JsonKt")
package cn.kt.baselib.utils

import com.google.gson.JsonObject

fun JsonObject?.optString(key: String): String = JsonExt.getString(this, key)
fun JsonObject?.optDouble(key: String): Double = JsonExt.getDouble(this, key)
fun JsonObject?.getString(key: String): String = JsonExt.getString(this, key)
fun JsonObject?.getDouble(key: String): Double = JsonExt.getDouble(this, key)
