/*
 * Turns a local image path into an upload stream, so it can serve as the mapper of a flatMap.
 * Compression runs eagerly inside apply, before anything subscribes to the upload.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.utils.Compressor
import com.privevex.user.api.ApiUrls
import io.reactivex.Flowable
import io.reactivex.functions.Function

object FileUploadMapper : Function<String, Flowable<String>> {
    override fun apply(path: String): Flowable<String> {
        return compressAndUpload(path)
    }

    fun compressAndUpload(path: String): Flowable<String> {
        val file = Compressor.compress(path)
        return ApiUrls.uploadFile(file)
    }
}
