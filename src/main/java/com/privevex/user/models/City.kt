/*
 * City entry for an indexable list, where the library reads the name through getFieldIndexBy and
 * writes the name and pinyin back through the setters; only id counts toward equality.
 */
package com.privevex.user.models

import com.google.gson.annotations.SerializedName
import me.yokeyword.indexablerv.IndexableEntity
import java.io.Serializable

data class City(var id: String? = "") : Serializable, IndexableEntity {

    @SerializedName(alternate = ["name"], value = "city")
    var city: String? = ""
        get() = field?.replace("市辖区", "") ?: ""

    var province: String? = ""

    var cityRegionId: String? = ""

    var destCityId: String? = ""

    var citycode: String? = ""

    var code: String? = ""

    var pinyin: String? = ""

    constructor(id: String, city: String, code: String, citycode: String) : this(id) {
        this.city = city
        this.code = code
        this.citycode = citycode
    }

    override fun getFieldIndexBy(): String {
        return city ?: ""
    }

    override fun setFieldIndexBy(city: String?) {
        // The value is stored raw, and the getter strips the text again on each read.
        this.city = city
    }

    override fun setFieldPinyinIndexBy(pinyin: String?) {
        this.pinyin = pinyin
    }

}
