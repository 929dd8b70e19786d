package com.privevex.user.models

import com.google.gson.annotations.SerializedName

/**
 * A WeChat payment order from the server (pay/wechatPay), handed to the WeChat SDK.
 */
class PayInfo {
    val appId: String? = ""
    val partnerId: String? = ""
    val prepayId: String? = ""
    val nonceStr: String? = ""
    val timeStamp: String? = ""
    @SerializedName("package", alternate = ["packageString"])
    val packageString: String? = ""
    val sign: String? = ""
}
