/*
 * A Retrofit interface in which every call returns the raw ResponseBody as a Flowable. Reading the
 * code, msg and data envelope is left to callers such as ApiUrls.uploadFile.
 */
package com.privevex.user.net

import io.reactivex.Flowable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The server's API. Urls are relative to the API base ("user/auth") or full.
 */
interface ApiService {

    /**
     * A POST with no body; loadAppSetting uses it for more/queryAppSet.
     */
    @POST
    fun post(@Url url: String): Flowable<ResponseBody>

    /** JSON body, see utils toRequestBody. */
    @POST
    fun post(@Url url: String, @Body body: RequestBody): Flowable<ResponseBody>

    /**
     * Form-encoded; each map entry becomes one field.
     */
    @FormUrlEncoded
    @POST
    fun post(@Url url: String, @FieldMap params: Map<String, String>): Flowable<ResponseBody>

    @GET
    fun get(@Url url: String): Flowable<ResponseBody>

    @GET
    fun get(@Url url: String, @QueryMap params: Map<String, String>): Flowable<ResponseBody>

    /**
     * A multipart POST with a single part; ApiUrls.uploadFile names it file.
     */
    @Multipart
    @POST
    fun upload(@Url url: String, @Part file: MultipartBody.Part): Flowable<ResponseBody>
}
