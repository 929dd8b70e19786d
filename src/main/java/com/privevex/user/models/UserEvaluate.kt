package com.privevex.user.models

import java.io.Serializable

/** The user's rating of a trip: score, comment and the chosen options ("|"-joined). */
data class UserEvaluate(val serviceScore: Float? = 0f) : Serializable {
    var detail: String? = ""
    var templateContent: String? = ""
}
