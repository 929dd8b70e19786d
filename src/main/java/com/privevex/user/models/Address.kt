package com.privevex.user.models

import java.io.Serializable

/**
 * A usual address as userUsualAddress/list gives it: type 0 home ("家"), 1 company ("公司").
 */
class Address : Serializable {
    var id: String? = ""
    var address: String? = ""
    var lat = 0.0
    var lon = 0.0
    var tagName: String? = ""
    var type = 0
    var city: String? = ""
    var cityId: String? = ""
}
