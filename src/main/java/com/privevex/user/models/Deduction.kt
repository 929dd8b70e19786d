package com.privevex.user.models

/**
 * A ride credit offer (expenseMoney/rule) or a bought one (purchase records): pay buyMoney, get
 * returnMoney on top. isSelected is the buy screen's choice.
 */
class Deduction {
    val id: String? = ""
    val buyMoney: Double? = 0.0
    val returnMoney: Double? = 0.0
    val createTime: String? = ""
    var isSelected = false
}
