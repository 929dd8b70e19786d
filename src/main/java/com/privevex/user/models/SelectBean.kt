package com.privevex.user.models

/** One place of the citys_3_level.txt asset (province, city or district) with its children. */
data class SelectBean(val name: String? = "", val list: ArrayList<SelectBean>? = null)
