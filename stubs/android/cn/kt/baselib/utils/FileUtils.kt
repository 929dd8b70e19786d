// Stand-in for the base library (cn.kt.baselib), written from the app's callers: file helpers.
package cn.kt.baselib.utils

import java.io.File

object FileUtils {
    /** The file at [path] (a plain path or a file:// uri). */
    @JvmStatic
    fun toFile(path: String?): File {
        val p = path ?: ""
        return File(if (p.startsWith("file://")) p.substring("file://".length) else p)
    }
}
