/*
 * Feeds an indexed country list for picking a dialing code, the same way as the city picker: the
 * IndexableAdapter base requests title rows for index headings and content rows for each
 * CountryCode, and both row kinds use the country-code layouts.
 */
package com.privevex.user.ui.user.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.CountryCode
import com.yqtravel.user.R
import me.yokeyword.indexablerv.IndexableAdapter

internal class SelectCountyCodeAdapter(val context: Context) : IndexableAdapter<CountryCode>() {

    override fun onCreateContentViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_country_code, group, false))
    }

    /**
     * Formats the row as name, space, plus sign and code, so a name Japan with code 81 shows as
     * Japan +81, while a null entry shows null +null.
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, code: CountryCode?) {
        (holder as ViewHolder)
                .setText(R.id.tv_content,"${code?.name} +${code?.code}")
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder as ViewHolder).setText(R.id.tv_title, indexTitle)
    }

    override fun onCreateTitleViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_title_list_country_code, group, false))
    }

}
