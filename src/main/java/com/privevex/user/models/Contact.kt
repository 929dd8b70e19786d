/*
 * Holds a Gson-mapped contact whose fields are mutable vars, all nullable and defaulting to empty
 * strings.
 */
package com.privevex.user.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * equals and hashCode compare only id.
 */
data class Contact(
        val id: String? = ""
) : Serializable {
    @SerializedName("contactName")
    var name: String? = ""
    var userId: String? = ""
    var isShareOrder: String? = ""
    @SerializedName("contactPhone")
    var phone: String? = ""
    var vaildMile: String? = ""
    var validBeginTime: String? = ""
    var validEndTime: String? = ""
}
