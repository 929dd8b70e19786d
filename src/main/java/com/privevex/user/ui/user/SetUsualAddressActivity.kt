/*
 * Lets the user search for a home or company address inside a chosen city and save the tapped
 * result to the server. Typing, after the debounce, or the IME search action calls search, which
 * clears the list and passes the keyword to searchPoi. searchPoi cancels any earlier request, asks
 * for map input tips, keeps only tips with a nonzero point and appends them to results, the list
 * behind the adapter. Tapping a row calls saveUsualAddress, which posts the address;
 * AddressSaveSubscriber then returns an Address through setResult and finishes. cityName and
 * cityId are shared state, set from the intent or CityActivity, and both search and save read
 * them.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.base.BaseView
import cn.kt.baselib.utils.applyLifeCycle
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.privevex.user.application.CApplication
import com.privevex.user.models.Address
import com.privevex.user.models.City
import com.privevex.user.models.SearchResult
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.CityActivity
import com.privevex.user.ui.express_car.adapters.SearchStartAddressAdapter
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R

import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber

import kotlinx.android.synthetic.main.activity_select_address.*

import org.jetbrains.anko.startActivityForResult

import java.util.concurrent.TimeUnit

/**
 * 设置常用地址（家或公司）
 */
class SetUsualAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Read lazily from the default MMKV store and sent unchanged as the userId parameter when
     * saving.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }

    /**
     * The adapter's backing list: search clears it, searchPoi appends to it, and click positions
     * index straight into it, so every change is followed by notifyDataSetChanged.
     */
    private val results = arrayListOf<SearchResult>()
    private val adapter by lazy { SearchStartAddressAdapter(results) }
    private var cityId = ""
    private var cityName = ""
    /**
     * Read lazily from the "type" extra, defaulting to 0, which the rules below treat as home.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)

        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setAdapter(adapter)

        // Type 1 means company and any other value means home. The same rule picks tagName in saveUsualAddress.
        if (type == 1) {
            et_content.hint = "输入公司的地址"
        } else {
            et_content.hint = "输入家的地址"
        }

        // Without a "cid" extra cityId stays empty, and it is still sent as cityId on save.
        if (intent.hasExtra("cid")) {
            cityId = intent.getStringExtra("cid")
        }
        // An absent or empty cname falls back to CApplication.cityName.
        if (intent.hasExtra("cname")) {
            cityName = intent.getStringExtra("cname")
            if (cityName.isEmpty()) {
                cityName = CApplication.cityName
            }
        } else {
            cityName = CApplication.cityName
        }
        tv_city.text = cityName

        tv_city.setOnClickListener {
            startActivityForResult<CityActivity>(100)
        }

        tv_right.setOnClickListener {
            onBackPressed()
        }

        // Only IME_ACTION_SEARCH is consumed by returning true; other actions return false and
        // keep their default handling.
        et_content.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                return@OnEditorActionListener true
            }
            false
        })

        // skipInitialValue stops a search when the subscription starts, and the 500 ms debounce
        // runs one search only after typing pauses. The IME search action skips the wait.
        et_content.afterTextChangeEvents().skipInitialValue().debounce(500L, TimeUnit.MILLISECONDS).applySchedulers()
            .subscribe {
                search()
            }.autoDispose(this)
        adapter.setOnItemClickListener { _, position ->
            saveUsualAddress(results[position])
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 matches the CityActivity launch. Picking a city replaces both
        // name and id, and missing fields become empty strings.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val city = data?.getSerializableExtra("data") as City
            cityName = city.city ?: ""
            cityId = city.code ?: ""
            tv_city.text = cityName
        }
    }

    /**
     * Holds the in-flight tip request so a newer search can dispose it before starting its own.
     */
    private var searchSubscriber: DisposableSubscriber<List<Tip>>? = null

    /**
     * An empty city shows a toast, while an empty keyword returns silently and leaves the previous
     * rows on screen. Clearing before the request removes stale rows right away.
     */
    private fun search() {
        if (cityName.isEmpty()) {
            Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show()
            return
        }
        val keyword = et_content.text.toString()
        if (keyword.isEmpty()) {
            return
        }
        results.clear()
        adapter.notifyDataSetChanged()
        searchPoi(keyword)
    }

    private fun searchPoi(keyword: String) {
        // Disposing first stops tips for an older keyword from being appended after the new search
        // has cleared the list.
        searchSubscriber?.takeIf { !it.isDisposed }?.dispose()
        searchSubscriber = object : DisposableSubscriber<List<Tip>>() {
            override fun onNext(tips: List<Tip>?) {
                // A tip needs a point and a nonzero latitude and longitude. For example, a point
                // of (0.0, 116.4) is dropped because its latitude is 0.0. Each kept tip becomes a
                // SearchResult keyed by its poiID, with type 0.
                tips?.filter { it.point != null && it.point?.latitude != 0.0 && it.point?.longitude != 0.0 }?.forEach {
                    results.add(SearchResult(it.poiID).apply {
                        type = 0
                        tip = it
                    })
                }
                adapter.notifyDataSetChanged()
            }

            // Errors, including the "no data" error built below, are ignored, so the list simply
            // stays empty.
            override fun onError(t: Throwable?) {
            }

            override fun onComplete() {
            }

        }

        // setCityLimit(true) limits tips to cityName, which is why search refuses to run without
        // a city.
        Flowable.just(Inputtips(this, InputtipsQuery(keyword, cityName).apply { setCityLimit(true) }))
            .applyLifeCycle()
            .flatMap { inputtips ->
                try {
                    // requestInputtips is a synchronous call made inside flatMap. A null result
                    // and a thrown exception both become the same error.
                    val tips = inputtips.requestInputtips()
                    if (tips == null) {
                        Flowable.error<List<Tip>>(Exception("没有搜索到相关数据"));
                    } else {
                        Flowable.just(tips)
                    }
                } catch (e:Exception) {
                    Flowable.error<List<Tip>>(Exception("没有搜索到相关数据"));
                }

            }
            .defaultScheduler()
            .subscribe(searchSubscriber)
    }


    private fun saveUsualAddress(result: SearchResult) {
        // The loading dialog cannot be cancelled, so the user cannot back out while the post is
        // pending.
        showLoading(cancelable = false)
        // The 0.0 fallback is not reached from the list, because the filter in searchPoi already drops
        // tips without a point.
        val lat = result.tip?.point?.latitude ?: 0.0
        val lng = result.tip?.point?.longitude ?: 0.0
        //确定地址
        val name = result.tip?.name ?: ""

        // Coordinates are sent as strings, so a latitude of 39.9 becomes "39.9".
        val tagName = if (type == 1) "公司" else "家"
        val params = hashMapOf(
            "address" to name,
            "lat" to lat.toString(),
            "lon" to lng.toString(),
            "tagName" to tagName,
            "userId" to userId,
            "cityId" to cityId,
            "cityName" to cityName
        )
        // The "id" parameter is added only when the extra exists and is non-empty; otherwise the
        // request has no id.
        if (intent.hasExtra("id")) {
            val id = intent.getStringExtra("id")
            if (id.length > 0) {
                params.put("id", intent.getStringExtra("id"))
            }
        }
        ApiUrls.apiService.post("userUsualAddress/updateAddress", params.toRequestBody())
            .defaultScheduler()
            .subscribe(AddressSaveSubscriber(true, this, this, this, result, lat, lng, tagName))
    }

    /**
     * Refreshing only stops the spinner and does not reload tips.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {

    }

    /**
     * Receives the same lat, lng and tagName that were posted, so the returned Address matches the
     * request. City fields are read from the activity when the response arrives.
     */
    private class AddressSaveSubscriber(
        private val toast: Boolean,
        private val owner: BaseView,
        view: BaseView?,
        private val activity: SetUsualAddressActivity,
        private val result: SearchResult,
        private val lat: Double,
        private val lng: Double,
        private val tagName: String
    ) : RespSubscriber<JsonObject>(view) {
        override fun showToast(): Boolean {
            return toast
        }

        /**
         * Only delegates, so failure handling and any toast come from RespSubscriber.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        /**
         * The response body is ignored and the Address is built from local values. Its address is
         * the tip name, or empty if there is none.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            val address = Address()
            address.address = result.tip?.name ?: ""
            address.lat = lat
            address.lon = lng
            address.tagName = tagName
            address.city = activity.cityName
            address.cityId = activity.cityId
            val intent = Intent().apply {
                putExtra("data", address)
            }
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }

    }
}
