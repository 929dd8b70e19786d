package com.privevex.user.models

/** A passenger called for before (Call4OtherActivity); type 2 is the "ride myself" row. */
data class HistoryUser(val name: String? = "", val phone: String? = "", val type: Int = 0)
