package com.privevex.user.api

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RouteSearch
import com.google.gson.JsonParser
import com.privevex.user.net.ApiService
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The server's addresses and the API client. The base URL is a setting (DebugSettingActivity).
 */
object ApiUrls {
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    val instance: ApiUrls
        get() = this

    val baseUrl: String
        get() = MMKV.defaultMMKV().decodeString("baseUrl", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL

    /** The invite page, + userId. */
    val shareUrl: String
        get() = "${baseUrl}h5/invite.html?userId="

    /** A notice's page, + its id. */
    val noticeUrl: String
        get() = "${baseUrl}h5/notice.html?id="

    /** The express car order share link (the taxi and designated driver ones are in TC_Api, OrderApi). */
    val shareOrderUrl: String
        get() = "${baseUrl}api/ec/shareOrder"

    private var service: ApiService? = null
    private var serviceBaseUrl = ""

    val apiService: ApiService
        @Synchronized get() {
            val base = baseUrl
            if (service == null || serviceBaseUrl != base) {
                val client = OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor { chain ->
                            val token = MMKV.defaultMMKV().decodeString("token", "") ?: ""
                            chain.proceed(chain.request().newBuilder().header("token", token).build())
                        }
                        .build()
                service = Retrofit.Builder()
                        .baseUrl(base + "api/")
                        .client(client)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                        .build()
                        .create(ApiService::class.java)
                serviceBaseUrl = base
            }
            return service!!
        }

    /**
     * Uploads [file] and gives the URL the server keeps it under.
     */
    fun uploadFile(file: File): Flowable<String> {
        val part = MultipartBody.Part.createFormData("file", file.name,
                RequestBody.create(MediaType.parse("application/octet-stream"), file))
        return apiService.upload("file/upload", part).map {
            val resp = JsonParser.parseReader(it.charStream()).asJsonObject
            val code = resp.get("code").asInt
            if (code != 0) throw ApiException(code, resp.get("msg")?.asString ?: ErrorMessages.DEFAULT_ERROR_MSG)
            resp.get("data").asString
        }
    }

    /** A driving route from [start] to [end] (AMap's route search, run off the main thread), delivered on the main thread. */
    fun searchDriveRoute(context: Context, start: LatLonPoint, end: LatLonPoint): Flowable<DriveRouteResult> = Flowable.fromCallable {
        RouteSearch(context).calculateDriveRoute(RouteSearch.DriveRouteQuery(RouteSearch.FromAndTo(start, end), 0, null, null, ""))
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
