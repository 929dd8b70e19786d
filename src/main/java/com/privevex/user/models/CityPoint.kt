/*
 * Holds a service point parsed by Gson, with coordinates, distance, name and address.
 */
package com.privevex.user.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only id counts for equals and hashCode.
 */
data class CityPoint(
        @SerializedName("servicePointid") val id: String? = ""
) : Serializable {

    val lat: Double? = 0.0
    val lon: Double? = 0.0
    val distances: Double? = 0.0
    val pointName: String? = ""
    val address: String? = ""
    val serviceLineId: String? = ""

}
