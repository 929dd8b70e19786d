/*
 * Binds CarInfo rows to item_list_car, showing the plate on one text and brand with model on the
 * other.
 */
package com.privevex.user.ui.taxi.adapter

import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.OnItemClickListener
import cn.kt.baselib.adapter.util.ViewHolder
import com.privevex.user.models.CarInfo
import com.yqtravel.user.R

/**
 * Taxis found by plate: the plate, then brand and model.
 */
class CarAdapter(mData: ArrayList<CarInfo>) : BaseRecyclerAdapter<CarInfo>(mData, R.layout.item_list_car) {

    fun setOnCarClickListener(l: OnItemClickListener) = setOnItemClickListener(l)

    override fun onBind(holder: ViewHolder, position: Int, data: CarInfo) {
        // Null parts become empty and trim drops the joining space: brand only gives just the
        // brand, and both missing gives an empty text.
        holder.setText(R.id.tv_vehicle_no, data.vehicleNo)
            .setText(R.id.tv_car, "${data.brand.orEmpty()} ${data.model.orEmpty()}".trim())
    }
}
