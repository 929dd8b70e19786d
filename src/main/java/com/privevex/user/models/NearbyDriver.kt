package com.privevex.user.models

/** A free driver near a point ({m}/userOrder/nearDrivers): distances in km, time in minutes. */
class NearbyDriver {
    val lat: String? = ""
    val lon: String? = ""
    val distances: Double = 0.0
    val time: Int = 0
}
