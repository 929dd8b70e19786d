/*
 * Holds one money record; data-class equality and copy cover only id, not body properties.
 */
package com.privevex.user.models

data class Record(
    val id: String? = "",
) {
    val remark: String? = ""
    val money: Double? = 0.0
    val type: Int? = 0
    val isIncome: Int? = 0
    val updateTime: String? = ""
    val createTime: String? = ""
}
