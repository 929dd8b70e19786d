package com.privevex.user.ui.common.adapter

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.EvaluateOption
import com.yqtravel.user.R

/** The rating tags of a finished trip; a picked tag is drawn selected. */
class EvaluateOptionAdapter(mData: ArrayList<EvaluateOption>) : BaseRecyclerAdapter<EvaluateOption>(mData, R.layout.item_evaluate_option) {
    override fun onBind(holder: ViewHolder, position: Int, data: EvaluateOption) {
        holder.setText(R.id.tv_option, data.content)
        holder.itemView.isSelected = data.isSelected
    }
}
