package com.privevex.user.models

import me.yokeyword.indexablerv.IndexableEntity

/**
 * A dialling code, e.g. name "日本", code "81", listed under its pinyin.
 */
class CountryCode(var name: String?, val code: String?, var pinyin: String?) : IndexableEntity {

    override fun getFieldIndexBy(): String = name ?: ""

    override fun setFieldIndexBy(name: String?) {
        this.name = name
    }

    override fun setFieldPinyinIndexBy(pinyin: String?) {
        this.pinyin = pinyin
    }
}
