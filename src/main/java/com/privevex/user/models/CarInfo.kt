/*
 * Driver's vehicle record, where only driverId affects data-class equality and copy().
 */
package com.privevex.user.models

import java.io.Serializable

data class CarInfo(val driverId: String? = "") : Serializable {
    val vehicleNo: String? = ""

    val brand: String? = ""

    val model: String? = ""
}
