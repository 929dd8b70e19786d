/*
 * Holds a coupon parsed by Gson; equality uses only id.
 */
package com.privevex.user.models

import com.google.gson.annotations.SerializedName

data class Coupon(
        val id: String? = ""
) {
    val money: Double? = 0.0
    val fullMoney: Double? = 0.0
    /**
     * Read from the JSON key state; the only writable field.
     */
    @SerializedName("state") var type: Int = 0
    val expiryDate: String? = ""
    val createTime: String? = ""
    val serviceModuleIds: String? = ""
    val day: String? = ""

}
