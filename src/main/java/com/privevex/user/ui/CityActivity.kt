/*
 * Shows a searchable, indexed list of cities and returns the one the user taps to the calling
 * screen as an Activity result. The full list comes from CityCache and feeds the main indexed
 * adapter. Three header adapters sit above it: a fixed set of hot cities, the located city, and a
 * search box. Text typed in the search box is debounced and passed to searchCity, which refilters
 * the main list and the hot list in place from saved copies. Any tap goes through selectCity,
 * which sets the result and finishes.
 */
package com.privevex.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.ViewUtils

import com.jakewharton.rxbinding2.widget.RxTextView
import com.privevex.user.models.City
import com.privevex.user.ui.user.adapters.SelectCityAdapter
import com.privevex.user.utils.CityCache
import com.yqtravel.user.R

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_city.*

import me.yokeyword.indexablerv.IndexableHeaderAdapter

class CityActivity : TitleActivity() {
    private var cityListAdapter: HotCityAdapter? = null
    /**
     * Last filter text applied by searchCity; also written back into the search box whenever its
     * header is rebound.
     */
    private var keyWord = ""
    /**
     * Lets searchCity skip its first call; it is cleared on that call.
     */
    private var isInit = true

    private val cityAdapter: SelectCityAdapter by lazy { SelectCityAdapter(this) }

    /**
     * Backed by mSearchCities, which starts empty and gets only the entry that getData adds from
     * CityCache.location2City().
     */
    private val locationAdapter: HotCityAdapter by lazy {
        HotCityAdapter(
            mSearchCities,
            index = "定",
            indexTitle = "定位城市"
        )
    }

    private val searchAdapter: IndexableHeaderAdapter<String> by lazy {
        object : IndexableHeaderAdapter<String>("⚲", null, listOf("")) {
            override fun onCreateContentViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
                val holder =
                    LayoutInflater.from(this@CityActivity).inflate(R.layout.item_header_search_country_code, group, false)
                        .apply {
                            val etContent = findViewById<EditText>(R.id.et_content)
                            // Emissions arrive only after typing pauses for 300 ms, and the
                            // initial empty text is skipped, so searchCity sees only settled
                            // edits.
                            val disposable = ViewUtils.applySchedulers(
                                RxTextView.textChanges(etContent)
                                    .skipInitialValue()
                                    .debounce(300, TimeUnit.MILLISECONDS)
                            )
                                .subscribe {
                                    searchCity(
                                        it.toString()
                                    )
                                }
                            // Ties the subscription to this Activity's lifecycle so text events
                            // stop reaching searchCity once the screen goes away.
                            ViewUtils.addDisposable4LifeCycle(disposable, this@CityActivity)
                        }
                return ViewHolder(holder)
            }

            override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
                val viewHolder = holder as ViewHolder
                viewHolder.itemView.requestFocus()
                val et: EditText = viewHolder.getView(R.id.et_content)
                // Rebinding restores the current filter text and puts the cursor at its end. For
                // example, "成都" gives a selection of 2.
                et.setText(this@CityActivity.keyWord)
                if (this@CityActivity.keyWord.isNotEmpty()) {
                    et.requestFocus()
                    et.setSelection(this@CityActivity.keyWord.length)
                }
            }

            /**
             * Returns a view type different from HotCityAdapter's 8, so the list does not mix the
             * search row's views with city rows.
             */
            override fun getItemViewType(): Int {
                return 7
            }

        }
    }
    /**
     * Unfiltered copy of every city, filled in getData; searchCity always filters from this copy,
     * never from mCities.
     */
    private val mHotCities = mutableListOf<City>()
    private val mHotSearchCities = mutableListOf<City>()
    private val mLocationAdapterCities = mutableListOf<City>()
    /**
     * Loaded on first access and then cleared and refilled by each search, so it only ever holds
     * the current matches.
     */
    private val mCities: MutableList<City> by lazy { CityCache.getCities().toMutableList() }
    private val mSearchCities = mutableListOf<City>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city)
        setTitle("选择城市")

        // 基本配置
        indexableLayout.setLayoutManager(LinearLayoutManager(this))
        indexableLayout.setOverlayStyle_MaterialDesign(ContextCompat.getColor(this, R.color.colorAccent))

        // 索引条悬浮
        indexableLayout.setStickyEnable(false)
        indexableLayout.setAdapter(cityAdapter)
        addHotCities()
        cityListAdapter = HotCityAdapter(mHotSearchCities).apply {
            setOnItemHeaderClickListener { view, currentPos, city ->
                selectCity(city)
            }
        }

        indexableLayout.addHeaderAdapter(cityListAdapter)
        indexableLayout.addHeaderAdapter(locationAdapter)
        indexableLayout.addHeaderAdapter(searchAdapter)
        cityAdapter.setOnItemContentClickListener { view, originalPosition, currentPosition, entity ->
            selectCity(entity)
        }
        locationAdapter.setOnItemHeaderClickListener { view, currentPosition, entity ->
            selectCity(entity)
        }

        getData()
    }

    /**
     * A missing or empty city name, such as the "请开启定位" placeholder row, returns without setting a
     * result.
     */
    private fun selectCity(city: City?) {
        if (city?.city.isNullOrEmpty()) {
            // 定位无权限或未开启
            return
        }
        val data = Intent()
        data.putExtra("data", city)
        setResult(Activity.RESULT_OK, data)
        finish()
    }


    private fun addHotCities() {
        mHotSearchCities.add(City("2", "北京市", "110100", "010"))
        mHotSearchCities.add(City("858", "上海市", "310100", "021"))
        mHotSearchCities.add(City("2145", "深圳市", "440300", "0755"))
        mHotSearchCities.add(City("2120", "广州市", "440100", "020"))
        mHotSearchCities.add(City("2498", "成都市", "510100", "028"))
        mHotSearchCities.add(City("1841", "武汉市", "420100", "027"))
        // Keeps the six hot cities as a separate source, because searchCity clears
        // mHotSearchCities and refills it from this list.
        mLocationAdapterCities.addAll(mHotSearchCities)
    }

    private fun getData() {
        mHotCities.addAll(mCities)
        cityAdapter.setDatas(mCities)
        cityAdapter.notifyDataSetChanged()
        // The located city is added after the adapters are attached; an entry with no name shows
        // the enable-location prompt.
        locationAdapter.addData(CityCache.location2City())
    }

    /**
     * The toast shows the previous keyword, because keyWord is updated only further down.
     */
    fun searchCity(key: String) {
        ViewUtils.toast(this, "-----$keyWord")
        // 忽略首次回调
        if (isInit) {
            isInit = false
            return
        }
        // Repeating the same text does no work; an empty key matches every name, because
        // contains("") is always true, so the full lists come back.
        if (key == keyWord)
            return
        keyWord = key
        // A city matches when its name contains the key anywhere; for example, "州" matches 广州市.
        val result = mHotCities.filter { it.city?.contains(keyWord) == true }
        mCities.clear()
        mCities.addAll(result)
        cityAdapter.notifyDataSetChanged()

        // Applies the same rule to the six hot cities. Typing "上" would leave only 上海市.
        val searchResult = mLocationAdapterCities.filter { it.city?.contains(keyWord) == true }
        mHotSearchCities.clear()
        mHotSearchCities.addAll(searchResult)
        cityListAdapter = HotCityAdapter(mHotSearchCities)
    }

    /**
     * Shows City rows as a header block; the index defaults to "⚲" with the title "热门城市", and the
     * location header overrides both.
     */
    inner class HotCityAdapter(data: List<City>, index: String = "⚲", indexTitle: String = "热门城市") :
        IndexableHeaderAdapter<City>(index, indexTitle, data) {
        override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
            val holder =
                LayoutInflater.from(this@CityActivity).inflate(R.layout.item_list_country_code, parent, false)
            return ViewHolder(holder)
        }

        /**
         * Rows with an empty name show "请开启定位" instead of a city name.
         */
        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, city: City?) {
            (holder as ViewHolder).setText(
                R.id.tv_content,
                if (TextUtils.isEmpty(city?.city))
                    "请开启定位" else city?.city.toString()
            )
        }

        override fun getItemViewType(): Int {
            return 8
        }
    }

}
