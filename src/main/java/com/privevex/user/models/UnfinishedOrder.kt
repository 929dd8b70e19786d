package com.privevex.user.models

/** The user's order under way (home/getServiceOrderList): type 0 express, 1 taxi, 2 designated driver. */
class UnfinishedOrder {
    val id: String? = ""
    val type: Int? = 0
}
