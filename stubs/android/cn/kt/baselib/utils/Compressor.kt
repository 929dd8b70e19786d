// Stand-in for the base library (cn.kt.baselib), written from the app's callers: image compression
// before upload. It decodes the image, scales it so the long side is at most 1280 px, and writes
// a JPEG (quality 80) to the app's cache dir (or the temp dir). On the caller's thread. When the
// file is not a decodable image, the original file is returned.
package cn.kt.baselib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object Compressor {
    private const val MAX_SIDE = 1280
    private const val QUALITY = 80

    @JvmStatic
    fun compress(path: String?): File {
        val src = FileUtils.toFile(path)
        return try {
            compressOrNull(src) ?: src
        } catch (e: Throwable) {
            e.printStackTrace()
            src
        }
    }

    @JvmStatic
    fun compress(file: File): File = compress(file.path)

    private fun compressOrNull(src: File): File? {
        if (!src.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) return null
        var sample = 1
        while (maxOf(w, h) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bmp = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val longSide = maxOf(bmp.width, bmp.height)
        val scaled = if (longSide > MAX_SIDE) {
            val f = MAX_SIDE.toFloat() / longSide
            Bitmap.createScaledBitmap(bmp, (bmp.width * f).toInt().coerceAtLeast(1), (bmp.height * f).toInt().coerceAtLeast(1), true)
        } else bmp
        val dir = File(AppContext.context?.cacheDir ?: File(System.getProperty("java.io.tmpdir") ?: "."), "compressed")
        dir.mkdirs()
        val out = File(dir, "img_${System.currentTimeMillis()}_${src.name.substringBeforeLast('.')}.jpg")
        val ok = out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        if (scaled !== bmp) scaled.recycle()
        bmp.recycle()
        return if (ok && out.length() > 0) out else null
    }
}
