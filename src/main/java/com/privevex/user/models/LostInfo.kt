/*
 * Holds one reward item: its face value, the minimum amount needed to use it, and its creation and
 * expiry details.
 */
package com.privevex.user.models

data class LostInfo(val id: String? = "") {
    var type: Int = 0
    //1 分享有礼 2任务有礼
    val serviceModuleIds: String? = ""
    val createTime: String? = ""
    val expiryDate: String? = ""//过期时间
    val day: String? = ""//过期天数
    val money: Double? = 0.0
    //面额
    val fullMoney: Double? = 0.0//满多少可用
}
