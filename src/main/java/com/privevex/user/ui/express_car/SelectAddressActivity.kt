/*
 * Lets the user pick an address in a chosen city and hands it back to the caller as an activity
 * result with "name", "latLng", "cityId" and "city" extras. On create it shows the saved home and
 * company addresses in a list header, fetched from the server when a userId is stored. It also
 * shows a search history kept as JSON in MMKV, filtered to the current city. Typing, debounced by
 * 500 ms, or pressing the keyboard's search key runs search, which either restores the header and
 * history for an empty keyword or removes the header and queries AMap input tips for the city.
 * History and search results share the one list mResults, so each path clears it before refilling,
 * and child screens report back through onActivityResult by request code.
 */
package com.privevex.user.ui.express_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.net.DataSubscriber
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.disposeWith
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import com.amap.api.maps.model.LatLng
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.Address
import com.privevex.user.models.City
import com.privevex.user.models.SearchResult
import com.privevex.user.api.ApiUrls
import com.privevex.user.ui.CityActivity
import com.privevex.user.ui.express_car.adapters.SearchStartAddressAdapter
import com.privevex.user.ui.user.LoginActivity
import com.privevex.user.ui.user.SetUsualAddressActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_select_address.*
import kotlinx.android.synthetic.main.header_commonly_used_address.view.*
import org.jetbrains.anko.support.v4.withArguments
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Registered as the list's refresh listener; refreshing does no loading and only stops the
 * spinner.
 */
class SelectAddressActivity : BaseActivity(), SwipeRefreshRecyclerLayout.OnRefreshListener {

    /**
     * Backing list of the adapter, holding either the current city's history entries or the tips
     * of the latest search.
     */
    private val mResults = ArrayList<SearchResult>()
    /**
     * Full stored history across all cities, used to drop duplicates and to write the saved list;
     * mResults is the city-filtered view of it.
     */
    private val mHistoryResults = ArrayList<SearchResult>()

    private val mAdapter by lazy {
        SearchStartAddressAdapter(mResults)
    }

    /**
     * A value of 1 selects the "historyEnd" key and the "where to go" hint; any other value,
     * including the default 0, uses "historyStart" and an empty hint.
     */
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }
    /**
     * Inflated against the recycler view without attaching, so the adapter decides where it goes;
     * it holds the home and company rows.
     */
    private val headerView by lazy {
        layoutInflater.inflate(
                R.layout.header_commonly_used_address,
                mSwipeRefreshLayout.mRecyclerView,
                false
        )
    }

    /**
     * Tapping it asks for confirmation and then clears history; it is visible only while mResults
     * is non-empty after a history load.
     */
    private val footerView by lazy {
        layoutInflater.inflate(
                R.layout.footer_clear_history_address,
                mSwipeRefreshLayout.mRecyclerView,
                false
        )
    }

    /**
     * Subscriber of the tip query in flight, kept so a new search can dispose it and stop results
     * for an older keyword from being appended.
     */
    private var searchDisposable: DisposableSubscriber<List<Tip>>? = null

    /**
     * Null means no saved address of that kind yet, so tapping the row opens the setup screen
     * instead of returning a result.
     */
    private var homeAddress: Address? = null
    private var companyAddress: Address? = null

    /**
     * Scopes the tip query and the history filter, and is what gets returned with a picked tip;
     * stays empty when the caller passes no "endCity" extra.
     */
    private var cityName: String = ""
    private var cityId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        mSwipeRefreshLayout.setLayoutManager(LinearLayoutManager(this))
        mSwipeRefreshLayout.setMode(SwipeRefreshRecyclerLayout.Mode.Top)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        // 常用地址
        mAdapter.addHeader(headerView)
        // 清空历史记录
        mAdapter.addFooter(footerView)
        mSwipeRefreshLayout.setAdapter(mAdapter)
        // These extras are read the same way whatever the type value is.
        if (intent.hasExtra("endCity")) {
            cityName = intent.getStringExtra("endCity")
        }
        if (intent.hasExtra("endCityId")) {
            cityId = intent.getStringExtra("endCityId")
        }
        tv_city.text = cityName
        if (type == 0) {
            et_content.hint = ""
        } else {
            et_content.setHint(R.string.where_to_go)
        }

        tv_city.setOnClickListener {
            startActivityForResult(Intent(this, CityActivity::class.java), 100)
        }
        tv_right.setOnClickListener {
            onBackPressed()
        }

        // Returns true only for the search action, so the editor keeps handling every other action
        // itself.
        et_content.setOnEditorActionListener { _, actionId, _ ->
            var handleEvent = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                handleEvent = true
            }
            handleEvent
        }

        // Without a home address, a missing userId sends the user to login (request 12); otherwise
        // the setup screen opens with request 0. With one, it is returned, using 0.0 for a missing
        // latitude or longitude.
        headerView.rl_home.setOnClickListener {
            if (homeAddress == null) {
                //登录
                val uid = MMKV.defaultMMKV().decodeString("userId")
                if (uid.isNullOrEmpty()) {
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult(Intent(this, SetUsualAddressActivity::class.java).putExtra("cid", cityId).putExtra("cname", cityName), 0)
            } else {
                val intent = Intent()
                intent.putExtra("name", homeAddress?.address)
                intent.putExtra("latLng", LatLng(homeAddress?.lat ?: 0.0, homeAddress?.lon ?: 0.0))
                intent.putExtra("cityId", homeAddress?.cityId)
                intent.putExtra("city", homeAddress?.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        // Same flow as the home row, but the setup screen gets type 1 and request 1, and the
        // company address is returned.
        headerView.rl_company.setOnClickListener {
            if (companyAddress == null) {
                //登录
                val uid = MMKV.defaultMMKV().decodeString("userId")
                if (uid.isNullOrEmpty()) {
                    goLogin()
                    return@setOnClickListener
                }
                startActivityForResult(Intent(this, SetUsualAddressActivity::class.java).putExtra("cid", cityId).putExtra("cname", cityName).putExtra("type", 1), 1)
            } else {
                val intent = Intent()
                intent.putExtra("name", companyAddress?.address)
                intent.putExtra("latLng", LatLng(companyAddress?.lat ?: 0.0, companyAddress?.lon ?: 0.0))
                intent.putExtra("cityId", companyAddress?.cityId)
                intent.putExtra("city", companyAddress?.city)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        // Positions outside mResults are ignored. The picked tip is saved to history before
        // returning, and the city fields returned are the current selection, not values taken from
        // the tip.
        mAdapter.setOnItemClickListener { _, position ->
            if (mResults.isNotEmpty() && position <= mResults.size - 1) {
                val result = mResults[position]
                // 保存历史记录
                saveHistory(result)
                val intent = Intent()
                intent.putExtra("name", result.tip?.name ?: "")
                intent.putExtra("latLng", LatLng(result.tip?.point?.latitude ?: 0.0, result.tip?.point?.longitude ?: 0.0))
                intent.putExtra("cityId", cityId)
                intent.putExtra("city", cityName)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // The dialog's callback reports action 1 for confirmation; any other action leaves history
        // untouched.
        footerView.setOnClickListener {
            val confirmDialog = ConfirmDialog()
            confirmDialog.withArguments("msg" to "")
            confirmDialog.setCallback { action, _ ->
                if (action == 1) {
                    // 清空历史记录
                    clearHistory()
                }
            }
            confirmDialog.show(supportFragmentManager, "")
        }

        // skipInitialValue stops a search from firing on subscription, and debounce means typing
        // three characters within 500 ms triggers one search. disposeWith ties the stream to this
        // activity.
        val disposable = et_content.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(500, TimeUnit.MILLISECONDS)
                .applySchedulers().subscribe {
                    search()
                }
        disposable.disposeWith(this)
        //获取常用地址
        getUsualAddress()
        getHistoryAddress()
    }

    private fun goLogin() {
        startActivityForResult(Intent(this, LoginActivity::class.java), 12)
    }

    /**
     * Does nothing without a stored userId. Type 0 fills the home row and type 1 the company row,
     * other types are ignored, and a later entry of the same type overwrites an earlier one.
     */
    private fun getUsualAddress() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) return
        ApiUrls.apiService.post("userUsualAddress/list", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler()
                .subscribe(object : DataSubscriber<ArrayList<Address>>(true, this, this) {
                    override fun onSuccess(data: ArrayList<Address>?) {
                        data?.forEach { address ->
                            when (address.type) {
                                0 -> {
                                    homeAddress = address
                                    headerView.tv_home_address.text = address.address
                                }
                                1 -> {
                                    companyAddress = address
                                    headerView.tv_company_address.text = address.address
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Reloads both lists from the key chosen by type; an empty stored string is not parsed,
     * leaving both lists empty. With entries saved in two cities, only those whose city equals
     * cityName reach mResults, and the footer follows whether any did.
     */
    private fun getHistoryAddress() {
        mResults.clear()
        mHistoryResults.clear()
        val history = if (type == 1) {
            MMKV.defaultMMKV().decodeString("historyEnd", "")
        } else {
            MMKV.defaultMMKV().decodeString("historyStart", "")
        }
        if (history.isNotEmpty()) {
            val list: ArrayList<SearchResult>? = Gson().fromJson(history, object : TypeToken<ArrayList<SearchResult>>() {}.type)
            if (list != null) {
                mHistoryResults.addAll(list)
            }
        }
        log(history)
        val currentCityResult = mHistoryResults.filter { it.city == cityName }
        mResults.addAll(currentCityResult)
        mAdapter.notifyDataSetChanged()
        if (mResults.isNotEmpty()) footerView.visible() else footerView.gone()
    }

    /**
     * Duplicates are matched by equal latitude and longitude, skipping entries without a tip; if
     * several match, the last one found is removed. The new result goes to the front and only the
     * first 10 are written. For example, 11 entries after insertion store 10, dropping the oldest,
     * while mHistoryResults keeps 11 until the next reload.
     */
    private fun saveHistory(result: SearchResult) {
        // 清除重复的历史
        var existPosition = -1
        for ((position, historyResult) in mHistoryResults.withIndex()) {
            if (historyResult.tip != null) {
                if (historyResult.tip?.point?.latitude == result.tip?.point?.latitude) {
                    if (historyResult.tip?.point?.longitude == result.tip?.point?.longitude) {
                        existPosition = position
                    }
                }
            }
        }
        if (existPosition != -1) {
            mHistoryResults.removeAt(existPosition)
        }
        // 保存当前的历史
        mHistoryResults.add(0, result)
        val saveResult = ArrayList<SearchResult>()
        if (mHistoryResults.size > 10) {
            val subList = mHistoryResults.subList(0, 10)
            saveResult.addAll(subList)
        } else {
            saveResult.addAll(mHistoryResults)
        }
        val jsonText = Gson().toJson(saveResult)

        if (type == 1) {
            MMKV.defaultMMKV().encode("historyEnd", jsonText)
        } else {
            MMKV.defaultMMKV().encode("historyStart", jsonText)
        }
    }

    /**
     * Writing an empty string makes the reload skip parsing, so both lists end empty and the
     * footer is hidden.
     */
    private fun clearHistory() {
        if (type == 1) {
            MMKV.defaultMMKV().encode("historyEnd", "")
        } else {
            MMKV.defaultMMKV().encode("historyStart", "")
        }
        getHistoryAddress()
    }

    private fun getData(keyword: String) {
        // 搜索POI
        searchPoi(keyword)
    }

    /**
     * Shared by the search key and the debounced text stream. An empty keyword brings back the
     * header and the history, and any other keyword removes the header and starts a tip query on
     * an emptied list.
     */
    private fun search() {
        val keyword = et_content.text.toString()
        if (keyword.isEmpty()) {
            mAdapter.addHeader(headerView)
            mResults.clear()
            getHistoryAddress()
        } else {
            mAdapter.removeHeader(headerView)
            mResults.clear()
            getData(keyword)
        }
    }

    /**
     * Disposes any running query first, then builds a new subscriber. onNext drops tips with no
     * point or a zero latitude or longitude, wraps each remaining tip as a type 0 SearchResult
     * tagged with cityName, and appends it before refreshing. onError refreshes the list and shows
     * the message.
     */
    private fun searchPoi(keyword: String) {
        //网络请求
        if (searchDisposable != null && searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
        searchDisposable = object : DisposableSubscriber<List<Tip>>() {
            override fun onNext(tips: List<Tip>?) {
                tips?.let { list ->
                    list
                            .filter {
                                it.point != null && it.point?.latitude != 0.0 && it.point?.longitude != 0.0
                            }.forEach {
                                val searchResult = SearchResult(it.poiID)
                                searchResult.type = 0
                                searchResult.tip = it
                                searchResult.city = cityName
                                mResults.add(searchResult)
                            }
                }
                mAdapter.notifyDataSetChanged()
            }

            override fun onComplete() {
            }

            override fun onError(t: Throwable?) {
                mAdapter.notifyDataSetChanged()
                showErrorMessage(t?.message ?: "")
            }

        }
        // query 根据关键字 限定城市
        val query = InputtipsQuery(keyword, cityName)
        // Restricts the returned tips to cityName rather than letting them come from other cities.
        query.cityLimit = true
        // The Inputtips object is built on the calling thread, while the blocking requestInputtips
        // call runs inside flatMap on the io scheduler; results are delivered through
        // defaultScheduler to the subscriber, which is also bound to this activity's lifecycle.
        val flowable = Flowable.just(Inputtips(this, query))
        val flowableList = flowable.ioScheduler()
                .flatMap {
                    Flowable.just(it.requestInputtips())
                }
        flowableList.defaultScheduler()
                .subscribe(searchDisposable)
        searchDisposable?.disposeWith(this)
    }

    /**
     * Only RESULT_OK is handled. Requests 0 and 1 store the Address from the "data" extra and
     * update its row, 12 reloads the saved addresses after login, and 100 sets the city name, id
     * and label, using empty strings for missing fields, without reloading the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                homeAddress = data.getSerializableExtra("data") as Address
                headerView.tv_home_address.text = homeAddress?.address
            } else if (requestCode == 1 && data != null) {
                companyAddress = data.getSerializableExtra("data") as Address
                headerView.tv_company_address.text = companyAddress?.address
            } else if (requestCode == 12) {
                getUsualAddress()
            } else if (requestCode == 100) {
                val city = data?.getSerializableExtra("data") as City
                cityName = city.city ?: ""
                cityId = city.code ?: ""
                tv_city.text = cityName
            }
        }
    }

    /**
     * Mode Top allows pull-down refresh only, so refreshing just stops the spinner and onLoadMore
     * does nothing.
     */
    override fun onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {
    }

}
