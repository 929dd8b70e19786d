/*
 * Holds one order's trip, fee, driver and rating fields as a Serializable object whose identity is
 * its id alone: equals, hashCode and toString all read only id. It also maps the numeric state
 * code to a display string, and parses a time string through parseCNTime.
 */
package com.privevex.user.models

import com.privevex.user.utils.parseCNTime
import java.io.Serializable

/**
 * Only id is a constructor property, so the generated copy() carries id and nothing else; every
 * property declared in the body gets its default value in the copy.
 */
data class Order(val id: String? = "") : Serializable {
    var isSelected = false
    val couponMoney: Double? = 0.0
    val cancelMoney: Double? = 0.0
    val createTime: String? = ""
    var waitTime: String? = ""
    var waitTimeDriver: String? = ""
    var beginTravelTime: String? = ""
    var depAddress: String? = ""
    var depLat: Double? = 0.0
    var depLon: Double? = 0.0
    var destAddress: String? = ""
    var destLat: Double? = 0.0
    var destLon: Double? = 0.0
    val isDepPoint: Int? = 0
    val isDestPoint: Int? = 0
    var isEvaluate: Int? = 0
    val linkman: String? = ""
    val linkphone: String? = ""
    var money: Double? = 0.0
    val driverId: String? = ""
    var orderId: String? = ""
    var orderNo: String? = ""
    val longFee: Double? = 0.0
    val nightKmFee: Double? = 0.0
    val nightTimeFee: Double? = 0.0
    val mark: String? = ""
    val payMoney: Double? = 0.0
    val payType: Int? = 0
    var ridingNum: String? = ""
    var ridingTime: String? = ""
    val ridingTimeLate: String? = ""
    val serviceName: String? = ""
    val serviceLineId: String? = ""
    val serviceTypeId: String? = ""
    val orderKm: Double? = 0.0
    val startFee: Double? = 0.0
    val orderFee: Double? = 0.0
    val orderLongFee: Double? = 0.0
    val orderLongKm: Double? = 0.0
    val orderNightKmFee: Double? = 0.0
    val orderNightTimeFee: Double? = 0.0
    val orderTimeFee: Double? = 0.0
    val orderTimeMin: String? = ""
    val orderWaitFee: Double? = 0.0
    val isAppointmentOrder: Int? = 0
    val appointmentServiceFee: Double? = 0.0
    val appointmentServiceKm: Double? = 0.0
    val appointmentServiceFeeDiscount: Double? = 0.0
    val appointmentServiceDiscountFee: Double? = 0.0
    val redPacketFee: Double? = 0.0
    val orderWaitMin: String? = ""
    val reason: String? = ""
    val reasonMark: String? = ""
    val secretPhone: String? = ""
    var state: Int? = 0

    var driverInfo: DriverInfo? = null
    var userEvaluation: UserEvaluate? = null

    /**
     * State 9 branches again on isEvaluate, with 0 on one side and any other value, null included,
     * on the other; unlisted states fall to else.
     */
    fun stateStr() = when (state) {
        0 -> ""
        2 -> ""
        3 -> ""
        4 -> ""
        5 -> ""
        6 -> ""
        7 -> ""
        8 -> ""
        15 -> ""
        9 -> when (isEvaluate) {
            0 -> ""
            else -> ""
        }
        20 -> ""
        21 -> ""
        22 -> ""
        else -> ""
    }

    /**
     * The default argument is read at each call, so parseTime() uses whatever ridingTime holds at
     * that moment.
     */
    fun parseTime(time: String? = ridingTime) = time.parseCNTime()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Order) return false
        // Only id is compared, so two orders with the same id but a different state count as
        // equal, and so do two orders whose ids are both null.
        return id == other.id
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, which keeps hashCode consistent with equals treating null ids as
        // equal.
        return id.hashCode()
    }

    override fun toString(): String {
        // The string template renders a null id as "null".
        return "$id"
    }
}
