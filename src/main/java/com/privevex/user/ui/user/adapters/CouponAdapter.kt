/*
 * Binds coupon rows. The coupon's type sets the background state and the colours of five texts,
 * and serviceModuleIds sets the name and the usage-scope label. The amount, the minimum spend and
 * the expiry date are formatted into the remaining texts, and the delete control passes its clicks
 * to the adapter's item-click listener. Every text and state is written on each bind, so a
 * recycled row keeps nothing from the coupon it showed before.
 */
package com.privevex.user.ui.user.adapters

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.DateUtils
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.ViewUtils
import com.privevex.user.models.Coupon
import com.yqtravel.user.R

class CouponAdapter(mData: ArrayList<Coupon>) : HFRecyclerAdapter<Coupon>(mData,R.layout.item_list_coupon_rc) {

    override fun onBind(holder: ViewHolder, position: Int, data: Coupon) {
        val bg = holder.getView<View>(R.id.rl_bg)
        // Type 0 marks the background selected and gives the five texts their layout colours back,
        // as a recycled row may carry another type's. Every other type clears it and turns all five
        // texts color_bF.
        when {
            data.type == 0 -> {
                bg.isSelected = true
                holder.getView<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context,R.color.color_33))
                holder.getView<TextView>(R.id.tv_type_limit).setTextColor(ContextCompat.getColor(context,R.color.color_99))
                holder.getView<TextView>(R.id.tv_price).setTextColor(ContextCompat.getColor(context,R.color.colorAccent))
                holder.getView<TextView>(R.id.tv_limit_price).setTextColor(ContextCompat.getColor(context,R.color.color_99))
                holder.getView<TextView>(R.id.tv_deadline).setTextColor(ContextCompat.getColor(context,R.color.color_99))
            }
            data.type == 1 -> {
                bg.isSelected = false
                holder.getView<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_type_limit).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_price).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_limit_price).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_deadline).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
            }
            else -> {
                bg.isSelected = false
                holder.getView<TextView>(R.id.tv_name).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_type_limit).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_price).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_limit_price).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
                holder.getView<TextView>(R.id.tv_deadline).setTextColor(ContextCompat.getColor(context,R.color.color_bF))
            }
        }

        // The codes "0" to "3" choose a name and label pair. A null value and any other code both
        // end with the taxi-coupon texts, so tv_name and tv_type_limit are always overwritten.
        if (data.serviceModuleIds != null) {
            when (data.serviceModuleIds) {
                "0" -> { // 通用优惠券
                    holder.setText(R.id.tv_name, "通用优惠券")
                    holder.setText(R.id.tv_type_limit, "平台通用")
                }
                "1" -> { // 专线车优惠券
                    holder.setText(R.id.tv_name, "专线车优惠券")
                    holder.setText(R.id.tv_type_limit, "仅限专线车使用")
                }
                "2" -> { // 代驾优惠券
                    holder.setText(R.id.tv_name, "代驾优惠券")
                    holder.setText(R.id.tv_type_limit, "仅限代驾使用")
                }
                "3" -> { // 出租车优惠券
                    holder.setText(R.id.tv_name, "出租车优惠券")
                    holder.setText(R.id.tv_type_limit, "仅限出租车使用")
                }
                else -> { // 出租车优惠券
                    holder.setText(R.id.tv_name, "出租车优惠券")
                    holder.setText(R.id.tv_type_limit, "仅限出租车使用")
                }
            }
        } else { // 出租车优惠券
            holder.setText(R.id.tv_name, "出租车优惠券")
            holder.setText(R.id.tv_type_limit, "仅限出租车使用")
        }


        // expiryDate is parsed and then formatted with yyyy-MM-dd, which has no time fields, so
        // only the date follows the prefix.
        holder.setText(R.id.tv_deadline, "有效期至 " + DateUtils.format(DateUtils.parse(data.expiryDate), "yyyy-MM-dd"))
        // The amount is prefixed with ¥. The span over indexes 0 to 1 covers only that sign, so
        // size 14 applies to it and not to the digits.
        holder.setText(R.id.tv_price, SpanBuilder("¥" + ViewUtils.format(data.money, "##.##")).size(0,1,14).build())
        // Shows the minimum spend framed as 满…元可用. Unlike tv_price, no pattern is passed here, so
        // the number uses ViewUtils.format's default form.
        holder.setText(R.id.tv_limit_price, "满" + ViewUtils.format(data.fullMoney) + "元可用")

        // The position captured at bind time is passed along with the clicked view, so the
        // listener can find the coupon in the adapter's list.
        holder.setOnClickListener(R.id.tv_delete, View.OnClickListener {
            listener?.onItemClick(it,position)
        })
    }
}
