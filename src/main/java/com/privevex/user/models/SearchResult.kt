package com.privevex.user.models

import com.amap.api.services.help.Tip
import java.io.Serializable

/**
 * A place found for a keyword (its input tip) in a city; kept as JSON in the address history.
 */
class SearchResult(val id: String? = "") : Serializable {
    var type = 0
    var tip: Tip? = null
    var city: String? = ""
}
