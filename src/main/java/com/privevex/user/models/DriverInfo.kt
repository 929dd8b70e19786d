/*
 * Holds a driver's profile, vehicle, rating and operator details as one Serializable record.
 */
package com.privevex.user.models

import java.io.Serializable

/**
 * Only driverId is a constructor property, so the generated equals, hashCode, toString and copy
 * use driverId alone.
 */
data class DriverInfo(
    var driverId: String? = ""
) : Serializable{
    val brand: String? = ""
    val model: String? = ""
    val gender: String? = ""
    val avgServiceScore: Double? = 0.0

    val avatar: String? = ""
    val driverName: String? = ""
    val phone: String? = ""
    val easemobId: String? = ""

    val vehicleNo: String? = ""
    val vehicleColor: String? = ""
    val licenseDate: String? = ""

    val rankImgUrl: String? = ""
    val rankLevel: Int? = 0
    val orderCount: String? = ""
    val cancelRate: Double? = 0.0

    val areaNo: String? = ""
    val operatorName: String? = ""
}
