// Stand-in for the backend's place endpoints: the user's usual addresses (home and company, set by
// SetUsualAddressActivity, read by MyUsualAddressActivity and SelectAddressActivity's shortcuts).
package stub.server

/** A usual address as the app's models/Address reads it: type 0 home ("家"), 1 company ("公司"). */
class UsualAddress(val id: String, val type: Int, val tagName: String) {
    var address = ""
    var lat = 0.0
    var lon = 0.0
    var city = ""
    var cityId = ""
}

private val tags = listOf("家", "公司")

fun StubServer.placeArea() {
    val addresses = HashMap<String, MutableList<UsualAddress>>()  // by user id
    route("userUsualAddress/list") { addresses[it.user.id].orEmpty() }
    // One address per tag and user: setting it again replaces it (same id); an id sent must be the user's.
    route("userUsualAddress/updateAddress") { c ->
        val list = addresses.getOrPut(c.user.id) { ArrayList() }
        val type = tags.indexOf(c["tagName"])
        val lat = c["lat"].toDoubleOrNull()
        val lon = c["lon"].toDoubleOrNull()
        if (type < 0) fail("地址类型错误")
        if (c["address"].isBlank() || lat == null || lon == null) fail("请选择地址")
        if (c["id"].isNotEmpty() && list.none { it.id == c["id"] }) fail("地址不存在")
        val old = list.firstOrNull { it.type == type }?.also { list.remove(it) }
        UsualAddress(old?.id ?: hex(8), type, tags[type]).apply {
            address = c["address"]
            this.lat = lat
            this.lon = lon
            city = c["cityName"]
            cityId = c["cityId"]
            list.add(this)
        }
    }
}
