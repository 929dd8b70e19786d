/*
 * Builds CountryCode entries from a string array resource, shows them in an indexable list, and
 * returns the tapped entry's code with RESULT_OK.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import cn.kt.baselib.activity.TitleActivity
import com.privevex.user.models.CountryCode
import com.privevex.user.ui.user.adapters.SelectCountyCodeAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_select_country_code.*

/**
 * Picks a dialling code; returns it under "code", e.g. "86".
 */
class SelectCountryCodeActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        setTitle(getString(R.string.str_select_country_code))
        val codes = resources.getStringArray(R.array.country_codes).map {
            // Each entry holds a name, a code and a pinyin separated by "|", so "A|1|a" gives name
            // A, code 1 and pinyin a. Parts after the third are dropped, and an entry with fewer
            // than three parts throws IndexOutOfBoundsException.
            val (name, code, pinyin) = it.split("|")
            CountryCode(name, code, pinyin)
        }
        val adapter = SelectCountyCodeAdapter(this)
        indexableLayout.setLayoutManager(LinearLayoutManager(this))
        indexableLayout.setAdapter(adapter)
        adapter.setDatas(codes)
        // Only the entity is used; the other click arguments are ignored.
        adapter.setOnItemContentClickListener { _, _, _, entity ->
            setResult(Activity.RESULT_OK, Intent().putExtra("code", entity.code))
            finish()
        }
    }
}
