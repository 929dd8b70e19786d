/*
 * Sizes each car-type item to half the usable screen width and shows its image, name, estimated
 * price and an optional coupon note. The estimated price depends on two adapter-wide settings,
 * isRecommendPoint and peopleNum, and their setters rebind every item. The selected item gets a
 * border and elevation, while the others are covered by a visible cover view.
 */
package com.privevex.user.ui.express_car.adapters

import android.graphics.drawable.Drawable
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.adapter.BaseRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.ScreenUtils
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.privevex.user.models.CarType
import com.yqtravel.user.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip

/**
 * 选择车型
 */
class SelectCarTypeAdapter(mData: ArrayList<CarType>) : BaseRecyclerAdapter<CarType>(mData, R.layout.item_list_select_car_type) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = super.onCreateViewHolder(parent, viewType)
        //动态调整item的宽度
        val llRoot = holder.getView<View>(R.id.ll_root)
        // Half of the screen width left after subtracting context.dip(8) twice, so two items sit
        // side by side.
        llRoot.layoutParams.width = (ScreenUtils.getScreenWidth(context) - context.dip(8) * 2) / 2
        // requestLayout makes the new width take effect, since layoutParams was changed in place.
        llRoot.requestLayout()
        return holder
    }

    override fun onBind(holder: ViewHolder, position: Int, data: CarType) {
        val llRoot = holder.getView<View>(R.id.ll_root)
        val coverView = holder.getView<View>(R.id.coverView)
        // Both branches reset background, elevation and cover visibility, so recycled holders
        // don't keep a previous item's selection state.
        if (data.isSelected) {
            llRoot.setBackgroundResource(R.drawable.line_9d8_bg)
            ViewCompat.setElevation(llRoot, context.dip(6).toFloat())
            coverView.hide()
        } else {
            llRoot.backgroundDrawable = null
            ViewCompat.setElevation(llRoot, 0f)
            coverView.show()
        }

        holder.setImage(R.id.imageView, data.serviceImg)
        holder.setText(R.id.tv_name, data.serviceName)
        val costStr = StringBuilder("预计")
        // The price is the per-person cost times peopleNum minus couponMoney, with null values
        // treated as 0.0. isRecommendPoint chooses linePointCost over cost. Example: cost 20.0,
        // peopleNum 2 and couponMoney 5.0 give 35.0 before format().
        val cost =
            if (isRecommendPoint) {
                String.format("%s元", ((data.linePointCost ?: 0.0) * peopleNum - (data.couponMoney
                        ?: 0.0)).format())
            } else {
                String.format("%s元", ((data.cost ?: 0.0) * peopleNum - (data.couponMoney ?: 0.0)).format())
            }
        costStr.append(cost)
        // Index 2 skips the two-character "预计" prefix and length - 1 excludes the trailing "元", so
        // only the number is resized.
        holder.setText(R.id.tv_price, SpanBuilder(costStr.toString())
                .size(2, costStr.length - 1)
                .size(2, costStr.length - 1, 16)
                .build())

        val tvCoupon = holder.getView(R.id.tv_coupon) as TextView
        if (data.couponId.isNullOrEmpty()) {
            tvCoupon.hide()
        } else {
            tvCoupon.show()
            val couponCost = (data.couponMoney ?: 0.0).format()
            val couponStr = "券已抵${couponCost}元"
            // Index 3 skips the three-character "券已抵" prefix and length - 1 excludes "元", so only
            // the amount is colored.
            tvCoupon.text = SpanBuilder(couponStr)
                    .color(context, 3, couponStr.length - 1, R.color.colorAccent)
                    .build()
        }

    }

    //-----业务相关
    private var isRecommendPoint: Boolean = false

    private var peopleNum: Int = 1  //人数

    /**
     * Rebinds all items because every displayed price is multiplied by peopleNum.
     */
    fun setPeopleNum(num: Int) {
        peopleNum = num
        notifyDataSetChanged()
    }

    /**
     * Rebinds all items because this flag decides which cost field every price uses.
     */
    fun isRecommendPoint(isRecommendPoint: Boolean) {
        this.isRecommendPoint = isRecommendPoint
        notifyDataSetChanged()
    }
}
