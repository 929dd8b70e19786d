/*
 * Lets the user pick a province, then a city, then a district from a three-level JSON tree read
 * from assets, and reports the chosen names through the inherited callback. onViewCreated binds
 * one adapter to addressList, shows a loading indicator and starts loadAreaData, which parses the
 * asset off the UI flow and fills the province level. Each item tap is read according to
 * selectedLevel: a province or city tap stores the bean, reveals and highlights the next tab, and
 * copies that bean's children into the next level's cache and addressList. A district tap delivers
 * code 1 with "province-city-district", while a province or city with no children delivers code 0
 * with the path so far. selectedLevel must always match the list on screen, so every tab click and
 * item tap sets the two together.
 */
package com.privevex.user.dialog

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.visible
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privevex.user.api.ViewSubscriber
import com.privevex.user.models.SelectBean
import com.privevex.user.ui.user.adapters.SelectItemAdapter
import com.yqtravel.user.R
import io.reactivex.Flowable
import java.nio.charset.Charset
import kotlinx.android.synthetic.main.dialog_select_area_layout.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectAreaDialog : BaseDialogFragment<String>() {
    // 0 = province, 1 = city, 2 = district
    private var selectedLevel = 0

    private var provinceBean: SelectBean? = null
    private var cityBean: SelectBean? = null
    private var districtBean: SelectBean? = null

    /**
     * Per-level caches let the tabs restore an earlier level without reparsing; addressList is the
     * only list the adapter reads and is refilled in place with clear and addAll.
     */
    private val provinces: ArrayList<SelectBean> = ArrayList()
    private val cities: ArrayList<SelectBean> = ArrayList()
    private val districts: ArrayList<SelectBean> = ArrayList()
    private val streets: ArrayList<SelectBean> = ArrayList()
    private val addressList: ArrayList<SelectBean> = ArrayList()

    /**
     * Bound once to addressList, so each change to that list needs notifyDataSetChanged to appear.
     */
    private val addressAdapter by lazy {
        SelectItemAdapter(addressList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width and content height, pinned to the bottom edge; tapping outside cancels the
        // dialog.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_area_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title argument is optional; without it the layout's own text stays.
        if (arguments != null && arguments!!.containsKey("title")) {
            val title = arguments?.getString("title")
            tv_title.setText(title)
        }
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = addressAdapter

        // The position indexes addressList, which holds the list for the current selectedLevel.
        addressAdapter.setOnItemClick { _, position ->
            val bean = addressList[position]
            when (selectedLevel) {
                0 -> {
                    // A different province (by equals) clears the city and district choices and
                    // hides the district tab; picking the same province again keeps the city
                    // label.
                    if (bean != provinceBean) {
                        provinceBean = bean
                        cityBean = null
                        districtBean = null
                        tv_district.gone()
                        tv_city.setText("请选择市")
                    }
                    tv_province.setText(bean.name)
                    // The level is advanced before loadCities, which may instead close the dialog
                    // if the province has no cities.
                    selectedLevel = 1
                    tv_city.visible()
                    resetAllState()
                    tv_city.isSelected = true
                    loadCities(bean)
                }
                1 -> {
                    if (bean != cityBean) {
                        cityBean = bean
                        districtBean = null
                        tv_district.setText("请选择区")
                    }
                    tv_city.setText(bean.name)
                    selectedLevel = 2
                    tv_district.visible()
                    resetAllState()
                    tv_district.isSelected = true
                    loadDistricts(bean)
                }
                2 -> {
                    // For province A, city B and tapped district C the result is "A-B-C".
                    val result = "${provinceBean?.name}-${cityBean?.name}-${bean.name}"
                    callback?.onResult(1, result)
                    dismiss()
                }
            }
        }

        tv_cancel.setOnClickListener {
            dismiss()
        }

        // Tabs re-show a cached level without clearing later choices; the city and district tabs
        // only become visible after a choice at the level above.
        tv_province.setOnClickListener {
            selectedLevel = 0
            resetAllState()
            tv_province.isSelected = true
            addressList.clear()
            addressList.addAll(provinces)
            addressAdapter.notifyDataSetChanged()
        }

        tv_city.setOnClickListener {
            selectedLevel = 1
            resetAllState()
            tv_city.isSelected = true
            addressList.clear()
            addressList.addAll(cities)
            addressAdapter.notifyDataSetChanged()
        }

        tv_district.setOnClickListener {
            selectedLevel = 2
            resetAllState()
            tv_district.isSelected = true
            addressList.clear()
            addressList.addAll(districts)
            addressAdapter.notifyDataSetChanged()
        }


        // Initial state: only the province tab shows, highlighted, until the asset data arrives.
        selectedLevel = 0
        tv_province.setText("请选择省")
        tv_province.isSelected = true
        tv_city.gone()
        tv_district.gone()

        // The non-cancelable loading indicator stays until onRequestFinish dismisses it.
        if (activity is BaseActivity) {
            (activity as BaseActivity).showLoading(cancelable = false)
        }
        loadAreaData()
    }

    private class CitiesTypeToken : TypeToken<ArrayList<SelectBean>>()

    private fun loadAreaData() {
        /**
         * The empty string only starts the chain; asset reading and parsing run inside flatMap on
         * ioScheduler, and results arrive through defaultScheduler.
         */
        Flowable.just("").ioScheduler().flatMap {
            try {
                val inputStream = context?.assets?.open("citys_3_level.txt")
                val bytes = ByteArray(inputStream?.available() ?: 0)
                inputStream?.read(bytes)
                inputStream?.close()

                val json = String(bytes, Charset.forName("utf8"))
                // The TypeToken subclass keeps the generic element type so Gson builds SelectBean
                // items and not plain maps.
                val type = CitiesTypeToken().type
                Flowable.just(Gson().fromJson<ArrayList<SelectBean>>(json, type))
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure in reading or parsing becomes an error signal for the subscriber
                // instead of being thrown.
                Flowable.error<ArrayList<SelectBean>>(e)
            }
        }
                .defaultScheduler()
                .subscribe(object : ViewSubscriber<ArrayList<SelectBean>>(this) {
                    override fun onNext(t: ArrayList<SelectBean>) {
                        super.onNext(t)
                        // The parsed top level replaces the province cache and is shown at once,
                        // matching the initial selectedLevel of 0.
                        provinces.clear()
                        provinces.addAll(t)

                        addressList.clear()
                        addressList.addAll(provinces)
                        addressAdapter.notifyDataSetChanged()
                    }
                })

    }

    private fun loadCities(bean: SelectBean) {
        val list = bean.list
        // A null or empty child list ends the selection here: a province A without cities sends
        // code 0 with "A" and closes.
        if (list.isNullOrEmpty()) {
            callback?.onResult(0, provinceBean?.name)
            dismiss()
        } else {
            cities.clear()
            cities.addAll(list)

            addressList.clear()
            addressList.addAll(cities)
            addressAdapter.notifyDataSetChanged()
        }
    }

    private fun loadDistricts(bean: SelectBean) {
        val list = bean.list
        if (list.isNullOrEmpty()) {
            // A city B in province A without districts sends code 0 with "A-B".
            callback?.onResult(0, "${provinceBean?.name}-${cityBean?.name}")
            dismiss()
        } else {
            districts.clear()
            districts.addAll(list)

            addressList.clear()
            addressList.addAll(districts)
            addressAdapter.notifyDataSetChanged()
        }
    }

    private fun loadStreets(bean: SelectBean) {
        val list = bean.list
        if (list.isNullOrEmpty()) {
            callback?.onResult(0, "${provinceBean?.name}-${cityBean?.name}-${districtBean?.name}")
            dismiss()
        } else {
            streets.clear()
            streets.addAll(list)

            addressList.clear()
            addressList.addAll(streets)
            addressAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Clears all three tab highlights; each caller then highlights just the tab for the new level.
     */
    private fun resetAllState() {
        tv_province.isSelected = false
        tv_city.isSelected = false
        tv_district.isSelected = false
    }

    /**
     * Hides the loading indicator shown before loadAreaData, if the host is a BaseActivity.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        if (activity is BaseActivity) {
            (activity as BaseActivity).dismissLoading()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
