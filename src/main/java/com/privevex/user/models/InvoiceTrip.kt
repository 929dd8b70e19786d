package com.privevex.user.models

import java.io.Serializable

/** A trip on an invoice (Invoice.list). */
data class InvoiceTrip(val depAddress: String? = "", val destAddress: String? = "", val money: Double? = 0.0,
                       val ridingTime: String? = "", val serviceName: String? = "") : Serializable
