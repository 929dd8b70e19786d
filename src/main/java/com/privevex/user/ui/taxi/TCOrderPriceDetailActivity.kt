/*
 * Shows the price breakdown of an order passed as a serializable Order in the intent's "data"
 * extra. onCreate does all the work once: it formats each fee with withDecimal into its text view,
 * then shows or hides the distance and discount rows based on the order's fields.
 */
package com.privevex.user.ui.taxi

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import cn.kt.baselib.utils.withDecimal

import com.privevex.user.models.Order
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_tc_order_price_detail.*

class TCOrderPriceDetailActivity : TitleActivity() {

  // Cast directly, so a missing or non-Order extra throws when onCreate first reads order.
  private val order by lazy { intent.getSerializableExtra("data") as Order }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_tc_order_price_detail)
    setTitle("")
    val money = "${order.payMoney.withDecimal()}"
    // The last character gets its own size, the rest uses the default one
    tv_order_money.text = SpanBuilder(money)
      .applySize(money.lastIndex, money.length, 14)
      .applySize(0, money.lastIndex).build()
    tv_start_fee.text = order.orderFee.withDecimal()

    tv_booking_fee.text = order.appointmentServiceFee.withDecimal()

    // The distance row appears only when the value is exactly 1; any other value hides it.
    if (order.isAppointmentOrder == 1) {
      tv_booking_distance.text = order.appointmentServiceKm.withDecimal()
      llDistance.show()
    } else {
      llDistance.hide()
    }

    // A null discount becomes 0.0, which shows the discount rows. For example, 8.5 shows both
    // rows, while 10 or more hides both.
    val discount = order.appointmentServiceFeeDiscount ?: 0.0
    if (discount >= 10) {
      tv_booking_fee1.text = ""
      llDiscountFee.hide()
      llFeeDiscount.hide()
    } else {
      tv_booking_fee1.text = ""
      llDiscountFee.show()
      llFeeDiscount.show()

    }

    tv_service_fee_discount.text = order.appointmentServiceFeeDiscount.withDecimal()

    tv_service_discount_fee.text = order.appointmentServiceDiscountFee.withDecimal()

    tv_red_package_fee.text = order.redPacketFee.withDecimal()

    tv_coupon_fee.text = order.couponMoney.withDecimal()


  }

}
