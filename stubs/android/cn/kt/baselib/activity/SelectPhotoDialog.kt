// Stand-in for the base library (cn.kt.baselib), written from the app's callers: started for a
// result, it lets the user pick an image from the gallery, copies it to a file in the cache dir and
// returns RESULT_OK with that file's absolute path under [PATH] (RESULT_CANCELED otherwise).
package cn.kt.baselib.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import java.io.File

class SelectPhotoDialog : BaseActivity() {
    companion object {
        /** Result extra: the absolute path of the chosen image, a local file. */
        const val PATH = "path"
        private const val REQUEST_PICK = 0x5e1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) pick()
    }

    private fun pick() {
        val pickIntent = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        try {
            startActivityForResult(pickIntent, REQUEST_PICK)
        } catch (e: ActivityNotFoundException) {
            val getContent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            try {
                startActivityForResult(getContent, REQUEST_PICK)
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        val uri = data?.data
        val file = if (resultCode == Activity.RESULT_OK && uri != null) copyToCache(uri) else null
        if (file != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra(PATH, file.absolutePath))
        } else {
            if (resultCode == Activity.RESULT_OK) Toast.makeText(this, "读取图片失败", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    /** Copies the picked content to the cache dir; null when it cannot be read. */
    private fun copyToCache(uri: Uri): File? {
        return try {
            val dir = File(cacheDir, "select_photo").apply { mkdirs() }
            val out = File(dir, "img_${System.currentTimeMillis()}.jpg")
            val input = if (uri.scheme == null || uri.scheme == "file") {
                File(uri.path ?: return null).inputStream()
            } else {
                contentResolver.openInputStream(uri) ?: return null
            }
            input.use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            if (out.length() > 0) out else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
