/*
 * Holds one shared list of City entries parsed from the citys.json asset and matches it against
 * CApplication.cityCode. initLocalCitys has to load the list before the lookups find anything.
 * Until then they return null or an empty string.
 */
package com.privevex.user.utils

import android.util.Log
import cn.kt.baselib.utils.ViewUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privevex.user.application.CApplication
import com.privevex.user.models.City
import io.reactivex.Flowable
import java.nio.charset.Charset

object CityCache {

    private val mCities : MutableList<City> = mutableListOf<City>()
    /**
     * Rewritten by every getLocationCityId call, so it reflects only the most recent lookup.
     */
    private var locationCityId: String = ""

    fun getLocationCityId(): String {
        Log.d("---", "getLocationCityId: " + CApplication.cityCode)
        // Compares each City's citycode with CApplication.cityCode and takes the first match's
        // code. No match, or a list not yet loaded, gives an empty string.
        locationCityId = mCities.find {
            it.citycode == CApplication.cityCode
        }?.code ?: ""
        return locationCityId
    }

    fun location2City(): City? {
        return mCities.find {
            it.citycode == CApplication.cityCode
        }
    }

    fun getCities(): MutableList<City> {
        // Returns the live list rather than a copy, so a later initLocalCitys replaces the
        // contents callers are holding.
        return mCities
    }

    fun initLocalCitys() {
        // The asset is read inside flatMap, and mCities is replaced only in the subscriber. A
        // caller reading right after this call may still see the old contents.
        ViewUtils.mainThread(ViewUtils.ioThread(Flowable.just("")).flatMap{ Flowable.just(this.getFromAssets("citys.json")) }).subscribe {
            // An empty or failed read skips parsing and keeps the previous list.
            if(!it.isNullOrEmpty()){
                Gson().fromJson<List<City>>(it, object : TypeToken<List<City>>(){}.type)?.let{ list ->
                    mCities.clear()
                    mCities.addAll(list)
                }
            }
        }
    }

    private fun getFromAssets(fileName:String):String{
        var result = ""
        try {
            val stream = CApplication.context!!.assets.open(fileName)
            val bytes = ByteArray(stream.available())
            stream.read(bytes)
            stream.close()
            // Any exception is printed and leaves the result empty, which initLocalCitys then
            // ignores.
            result = String(bytes, Charset.forName("utf-8"))
        }catch (e: Exception){
            e.printStackTrace()
        }
        return result
    }
}
