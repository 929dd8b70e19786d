/*
 * Holds the fields of a ride order request and flattens them into a string map of request
 * parameters through toMap. Several fields go out under other key names, and optional keys are
 * only added when their field is filled in.
 */
package com.privevex.user.models

import cn.kt.baselib.utils.DateUtils
import java.io.Serializable

data class CallOrderBody(
    var userId: String? = ""
) : Serializable {
    var serviceTypeId: String = ""
    var depAddress: String = ""
    var depLat: Double = 0.0
    var depLon: Double = 0.0
    var depCityId: String = ""
    var depAdCode: String = ""
    var destAddress: String = ""
    var destLat: Double = 0.0
    var destLon: Double = 0.0
    var destCityId: String = ""
    var mark: String = "" // 备注
    var money: Double = 0.0
    var couponMoney: Double = 0.0
    var isDepPoint: String = ""
    var isDestPoint: String = ""
    var linkman: String = ""
    var linkphone: String = ""
    var couponId: String = ""
    var ridingTime: String = ""
    var ridingTimeShow: String = ""
    var isBooking: Int = 0
    var driverId: String = ""
    var redPackage: Int = 0
    var rainFee: Double = 0.0
    var moduleId: String = ""
    var appointmentServiceFee: Double = 0.0
    var bookingTimeSetting: Int = 0
    var foldingCarState: Int = 0
    var ridingNum: String = "1"

    fun toMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        map["depAddress"] = depAddress
        map["depLat"] = depLat.toString()
        map["depLon"] = depLon.toString()
        map["depCityId"] = depCityId
        // The departure city id is sent twice, under both depCityId and cityId.
        map["cityId"] = depCityId
        map["destAddress"] = destAddress
        map["destLat"] = destLat.toString()
        map["destLon"] = destLon.toString()
        map["destCityId"] = destCityId
        map["mark"] = mark
        map["ridingNum"] = ridingNum
        map["serviceTypeId"] = serviceTypeId
        // The isBooking flag goes out as isAppointmentOrder, and the value 1 marks a booked order.
        map["isAppointmentOrder"] = isBooking.toString()
        map["redPacketFee"] = redPackage.toString()
        map["userId"] = userId.toString()
        map["money"] = money.toString()
        map["cityCode"] = depAdCode

        if (moduleId.isNotEmpty()) {
            map["moduleId"] = moduleId
        }
        // A booked order sends the ridingTime set by the caller, while any other value of
        // isBooking sends the current time formatted by DateUtils.
        if (isBooking == 1) {
            map["ridingTime"] = ridingTime
        } else {
            // Non-booked orders ride now
            map["ridingTime"] = DateUtils.formatTime(System.currentTimeMillis())
        }

        // The payable amount is discounted only when a couponId is set; otherwise couponMoney is
        // ignored. For example, money 30.0 with couponMoney 5.0 gives payMoney "25.0".
        var payMoney = money
        if (couponId.isNotEmpty()) {
            map["couponId"] = couponId
            payMoney = money - couponMoney
        }

        // Contact details are sent only as a pair, so a name without a phone number, or the
        // reverse, is dropped.
        if (linkman.isNotEmpty() && linkphone.isNotEmpty()) {
            map["linkman"] = linkman
            map["linkphone"] = linkphone
        }

        // A fee of zero or below is left out of the map.
        if (appointmentServiceFee > 0) {
            map["appointmentServiceFee"] = appointmentServiceFee.toString()
        }

        if (driverId.isNotEmpty()) {
            map["driverId"] = driverId
        }
        // This is written after the coupon check, so it carries the discounted amount.
        map["payMoney"] = payMoney.toString()

        return map
    }

    fun castOrder(orderId: String) {
        Order(orderId).apply {
            this.orderId = orderId
        }
    }
}
