// Stand-in for the base library (cn.kt.baselib), written from the app's callers: lenient reads from
// a Gson JsonObject. A missing key, JsonNull or a value of another kind gives "" / 0.0.
package cn.kt.baselib.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object JsonExt {
    private fun primitive(o: JsonObject?, key: String): JsonElement? {
        val e = o?.get(key) ?: return null
        return if (e.isJsonPrimitive) e else null
    }

    @JvmStatic
    fun getString(o: JsonObject?, key: String): String {
        val e = o?.get(key) ?: return ""
        return when {
            e.isJsonNull -> ""
            e.isJsonPrimitive -> e.asString
            else -> e.toString()
        }
    }

    @JvmStatic
    fun getDouble(o: JsonObject?, key: String): Double = try {
        primitive(o, key)?.asString?.trim()?.toDoubleOrNull() ?: 0.0
    } catch (e: Exception) {
        0.0
    }

    @JvmStatic
    fun getInt(o: JsonObject?, key: String): Int = getDouble(o, key).toInt()

    @JvmStatic
    fun optString(o: JsonObject?, key: String): String = getString(o, key)

    @JvmStatic
    fun optDouble(o: JsonObject?, key: String): Double = getDouble(o, key)
}
