/*
 * Feeds an indexed, grouped city list: the IndexableAdapter base asks for title rows showing an
 * index heading and content rows showing one City, and this adapter inflates each kind from the
 * country-code layouts and fills its single text view.
 */
package com.privevex.user.ui.user.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.City
import com.yqtravel.user.R
import me.yokeyword.indexablerv.IndexableAdapter

internal class SelectCityAdapter(val context: Context) : IndexableAdapter<City>() {

    override fun onCreateContentViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_list_country_code, group, false))
    }

    /**
     * The cast works because onCreateContentViewHolder always returns ViewHolder; a null city, or
     * a null city field, passes through toString and shows as the text null.
     */
    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, city: City?) {
        (holder as ViewHolder)
                .setText(R.id.tv_content,city?.city.toString())


    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder as ViewHolder).setText(R.id.tv_title, indexTitle)
    }

    override fun onCreateTitleViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_title_list_country_code, group, false))
    }

}
