package com.privevex.user.models

/**
 * 提现记录列表结果对象
 */
data class WithdrawRecord(val id:String?="") {
    /**
     * 提现申请的金额
     */
    val applyMoney: Double? = 0.0
    /**
     * 提现时申请的账户 余额
     */
    val balance: Double?=0.0
    /**
     * 审核备注
     */
    val auditMark:String?=""

    /**
     * 审核状态
     */
    val auditState:Int?=0

    /**
     * 审核时间
     */
    val auditTime:String?=""

    /**
     * 提现申请时间
     */
    val createTime:String?=""
}
