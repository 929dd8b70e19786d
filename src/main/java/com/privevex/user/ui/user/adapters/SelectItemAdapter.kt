/*
 * Fills each row of the item_list_country_code layout with the SelectBean's name in tv_content;
 * nothing else of the bean is shown.
 */
package com.privevex.user.ui.user.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.SelectBean
import com.yqtravel.user.R

/** The places of one level in SelectAreaDialog. */
class SelectItemAdapter(list: ArrayList<SelectBean>) : HFRecyclerAdapter<SelectBean>(list, R.layout.item_list_country_code) {
    override fun onBind(holder: ViewHolder, position: Int, data: SelectBean) {
        holder.setText(R.id.tv_content, data.name)
    }
}
