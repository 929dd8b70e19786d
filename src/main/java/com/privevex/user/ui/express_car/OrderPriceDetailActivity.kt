/*
 * Shows the fare breakdown of an Order passed as a Serializable intent extra under "data". The
 * order is read lazily on its first use in onCreate. Each fee row gets a label with its km or
 * minute quantity, plus an amount string ending in "元". setMoneyUI styles that amount so the
 * number stands out from the unit.
 */
package com.privevex.user.ui.express_car

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.format
import com.privevex.user.models.Order
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_order_price_detail.*

/**
 * 订单费用详情
 */
class OrderPriceDetailActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_price_detail)
        setTitle("收费明细")

        // The total styles only its final character, the "元" unit, at size 14 in color_33, while
        // setMoneyUI styles everything before that unit.
        var moneyStr = order.money.format() + "元"
        tv_order_money.text = SpanBuilder(moneyStr)
                .size(moneyStr.length - 1, moneyStr.length, 14)
                .color(this, moneyStr.length - 1, moneyStr.length, R.color.color_33)
                .build()

        setMoneyUI(tv_start_fee, order.startFee.format() + "元")

        tv_mile_fee1.text = "里程费（${order.orderKm.format()}公里）"
        setMoneyUI(tv_mile_fee, order.orderFee.format() + "元")


        tv_time_fee1.text = "时长费（${order.orderTimeMin}分钟）"
        setMoneyUI(tv_time_fee, order.orderTimeFee.format() + "元")


        tv_wait_fee1.text = "等待费（${order.orderWaitMin}分钟）"
        setMoneyUI(tv_wait_fee, order.orderWaitFee.format() + "元")


        tv_long_mile_fee1.text = "远途费（${order.orderLongKm.format()}公里）"
        setMoneyUI(tv_long_mile_fee, order.orderLongFee.format() + "元")


        setMoneyUI(tv_night_mile_fee, order.orderNightKmFee.format() + "元")
        setMoneyUI(tv_night_fee, order.orderNightTimeFee.format() + "元")

        setMoneyUI(tv_coupon_fee, order.couponMoney.format() + "元")

    }

    // Colors and enlarges every character except the last one, which every caller here fills with
    // "元". For "12元" (length 3) the span covers indices 0 to 2, which is "12".
    private fun setMoneyUI(view: TextView, text: String) {
        val spannable = SpanBuilder(text)
                .color(this, 0, text.length - 1, R.color.deep_red)
                .size(0, text.length - 1, 16)
                .build()
        view.text = spannable
    }

    //-------业务相关------
    private val order: Order by lazy { intent.getSerializableExtra("data") as Order }
}
