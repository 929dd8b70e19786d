package com.privevex.user.ui.express_car.adapters

import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.SearchResult
import com.yqtravel.user.R

/**
 * Places found for a keyword, or kept in the history: the name, then district and street.
 */
class SearchStartAddressAdapter(mData: ArrayList<SearchResult>) :
    HFRecyclerAdapter<SearchResult>(mData, R.layout.item_list_search_address) {

    override fun onBind(holder: ViewHolder, position: Int, data: SearchResult) {
        holder.setText(R.id.tv_name, data.tip?.name)
            .setText(R.id.tv_address, "${data.tip?.district.orEmpty()}${data.tip?.address.orEmpty()}")
    }
}
