/*
 * Holds one invite entry, with the invited user's details and an amount.
 */
package com.privevex.user.models

import com.google.gson.annotations.SerializedName

data class InviteRecord(
    val id: String? = ""
){
    val nickName: String? = ""
    val time: String? = ""
    /**
     * Gson reads this from the JSON key totalMoney, not money.
     */
    @SerializedName("totalMoney")
    val money: Double? = 0.0
    val avatar: String? = ""
    val phone: String? = ""
    val parentUser: String? = ""
}
