/*
 * Describes one invoice: who it is for, how it is delivered, what it costs and which orders it
 * covers. Serializable lets the whole object, including its trip list, be passed as one value.
 * stateStr turns the numeric state into a display label, and toMap flattens the editable fields
 * into a string map for submission.
 */
package com.privevex.user.models

import java.io.Serializable

// 发票
data class Invoice(val id: String? = "") : Serializable {
    val moduleId: String? = ""//订单id
    var userId: String? = ""//用户id【必】
    var type: Int? = 0 //抬头类型【必】 0 个人 1 企业【必】
    var title: String? = ""//发票抬头 【必】
    var taxNumber: String? = ""//纳税人识别码 【选】
    var bankInfo: String? = ""//开户银行及账号 【选】
    var invoiceMoney: Double? = 0.0 //发票金额
    var titleType: String? = ""//类型【0 invoice  1 电子发票】
    var receiver: String? = ""//收件人【填纸质发票时必】
    var contact: String? = ""//联系电话【必】
    var address: String? = ""//详细地址 +市 【填纸质发票时必】
    var payType: String? = ""//邮费支付方【必】 1 发件人付  2收件人付
    var area: String? = ""//市区
    var contactInfo: String? = ""//备注
    val postNumber: String? = ""//物流单号
    val express: String? = ""//快递公司
    val createTime: String? = ""//开票时间
    val list = ArrayList<InvoiceTrip>()
    var postFee: Double? = 0.0//快递费
    var orderIds: String? = ""//所有订单id
    var mark: String? = ""//备注
    var email: String? = ""//邮箱
    val orderNo: String? = ""//发票编号
    var state: Int? = 0//发票状态  0 未开具 1已开具 2 已发出 3已邮寄

    /**
     * Only states 0 to 3 have labels. A null state or any other number shows as the unknown label.
     */
    val stateStr: String get() {
        return when (state) {
            0 -> "未开具"
            1 -> "已开具"
            2 -> "已发出"
            3 -> "已邮寄"
            else -> "未知"
        }
    }

    /**
     * Required keys are always present, and a null text field becomes an empty string. The address
     * value is area and address joined with no separator, so area "X" and address "Y" give "XY".
     * The numeric fields go through toString, so 12.5 becomes "12.5".
     */
    fun toMap(): Map<String, String> {
        val map = mutableMapOf(
                "title" to (title ?: ""),
                "userId" to (userId ?: ""),
                "receiver" to (receiver ?: ""),
                "contact" to (contact ?: ""),
                "address" to (area + address),
                "email" to (email ?: ""),
                "payType" to (payType ?: ""),
                "type" to type.toString(),
                "titleType" to (titleType ?: ""),
                "orderIds" to (orderIds ?: ""),
                "invoiceMoney" to invoiceMoney.toString(),
                "postFee" to postFee.toString()
        )
        // Optional keys are added only when they have content, so a blank bank account, mark or
        // contact note leaves its key out entirely.
        if (!bankInfo.isNullOrEmpty()) {
            map["bankInfo"] = bankInfo.toString()
        }
        if (!mark.isNullOrEmpty()) {
            map["mark"] = mark.toString()
        }
        if (!contactInfo.isNullOrEmpty()) {
            map["contactInfo"] = contactInfo.toString()
        }
        // This checks titleType, not type. The tax number is sent only when titleType is exactly
        // the string "0".
        if (titleType == "0") {
            map["taxNumber"] = taxNumber.toString()
        }
        return map
    }
}
