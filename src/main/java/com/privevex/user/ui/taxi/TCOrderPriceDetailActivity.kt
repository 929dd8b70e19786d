package com.privevex.user.ui.taxi

import android.os.Bundle
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.withDecimal

import com.privevex.user.models.Order
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_tc_order_price_detail.*

class TCOrderPriceDetailActivity : TitleActivity() {

  private val order by lazy { intent.getSerializableExtra("data") as Order }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tc_order_price_detail)
    setTitle("")
    val money = "${order.payMoney.withDecimal()}"
    val moneyTextView: TextView = tv_order_money
    // The last character gets its own size, the rest uses the default one
    moneyTextView.text = SpanBuilder(money)
      .applySize(money.lastIndex, money.length, 14)
      .applySize(0, money.lastIndex).build()
    val fee0: TextView = tv_start_fee
    fee0.text = order.orderFee.withDecimal()

    val fee1: TextView = tv_booking_fee
    fee1.text = order.appointmentServiceFee.withDecimal()

    if (order.isAppointmentOrder == 1) {
      val fee = order.appointmentServiceKm
      val feeTextView: TextView = tv_booking_distance
      feeTextView.text = fee.withDecimal()
      llDistance.show()
    } else {
      llDistance.hide()
    }

    val discount = order.appointmentServiceFeeDiscount ?: 0.0
    val fee1Discount: TextView = tv_booking_fee1
    if (discount >= 10) {
      fee1Discount.text = ""
      llDiscountFee.hide()
      llFeeDiscount.hide()
    } else {
      fee1Discount.text = ""
      llDiscountFee.show()
      llFeeDiscount.show()

    }

    val f1: TextView = tv_service_fee_discount
    f1.text = order.appointmentServiceFeeDiscount.withDecimal()

    val f2: TextView = tv_service_discount_fee
    f2.text = order.appointmentServiceDiscountFee.withDecimal()

    val f3: TextView = tv_red_package_fee
    f3.text = order.redPacketFee.withDecimal()

    val f4: TextView = tv_coupon_fee
    f4.text = order.couponMoney.withDecimal()


  }

}
