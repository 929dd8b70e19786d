/*
 * Shows the price breakdown for a CarType passed in the "data" extra. onCreate formats each fee
 * with toDecimalString, adds the 元 unit and writes it into its TextView. The total is cost minus
 * couponMoney.
 */
package com.privevex.user.ui.replace_car

import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.toDecimalString
import com.privevex.user.models.CarType
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_replace_order_price_detail.*

class RCOrderPriceDetailActivity : TitleActivity() {

    // Lazy, so the extra is first read in onCreate. The cast throws if the "data" extra is missing
    // or is not a CarType.
    private val carType by lazy { intent.getSerializableExtra("data") as CarType }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replace_order_price_detail)
        setTitle("价格明细")
        // 总价只对末尾的“元”字设置样式
        val totalMoney = "${(carType.cost!!-carType.couponMoney!!).toDecimalString()}元"
        tv_total_money.text = SpanBuilder(totalMoney).size(totalMoney.length - 1, totalMoney.length, 14).build()
        tv_start_price.text = "${carType.startFee.toDecimalString()}元"
        tv_mile.text = "公里数（${carType.orderKm.toDecimalString()}km）"
        tv_mile_price.text = "${carType.orderFee.toDecimalString()}元"
        tv_time.text = "时长费（${carType.orderTimeMin}min）"
        tv_time_price.text = "${carType.orderTimeFee.toDecimalString()}元"
        // The coupon is shown with a leading minus because it is a deduction already taken off the
        // total above.
        tv_distance.text = "-${carType.couponMoney.toDecimalString()}元"
        tv_longFee.text = "${carType.longFee.toDecimalString()}元"
        tv_nightKmFe.text = "${carType.nightKmFee.toDecimalString()}元"
        tv_nightTimeFee.text = "${carType.nightTimeFee.toDecimalString()}元"
    }


    private fun setMoneyUI(tv: TextView, price: String) {
        tv.text = SpanBuilder(price).size(0, price.length, 14).build()
    }

}
