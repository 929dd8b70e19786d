/*
 * Describes one selectable car type and its fare breakdown as read through Gson; only id counts
 * toward equality, while isSelected is mutable selection state.
 */
package com.privevex.user.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON key typeId fills id.
 */
data class CarType(@SerializedName("typeId") val id: String? = "") : Serializable {

    /**
     * This is a var outside the constructor, so toggling it leaves equals and hashCode unchanged.
     */
    var isSelected: Boolean = false

    val cost: Double? = 0.0

    val linePointCost: Double? = 0.0

    val couponId: String? = ""

    val couponMoney: Double? = 0.0

    val orderKm: Double? = 0.0

    val destination: Double? = 0.0

    val appointmentServiceFee: Double? = 0.0

    val appointmentServiceKm: Double? = 0.0

    val appointmentServiceFeeDiscount: Double? = 0.0

    val appointmentServiceDiscountFee: Double? = 0.0

    val longFee: Double? = 0.0

    val nightKmFee: Double? = 0.0

    val nightTimeFee: Double? = 0.0

    val serviceName: String? = ""

    val serviceImg: String? = ""

    val startFee: Double? = 0.0

    val orderFee: Double? = 0.0

    val orderTimeFee: Double? = 0.0

    /**
     * Unlike the numeric fee fields, this is a String and defaults to "0".
     */
    val orderTimeMin: String? = "0"
}
