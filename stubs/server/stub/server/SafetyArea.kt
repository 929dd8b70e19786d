// Stand-in for the backend's trip-safety side: the user's emergency contacts (kept in User.contacts,
// which isAddEmergencyContact in OrderArea.kt reads), with their auto-share window and distance, and
// the one-key alarm: the order, the position and the address go to the platform's safety desk, whose
// stand-in is the log and `alarms`.
package stub.server

import java.util.WeakHashMap

/** An emergency contact as the app's models/Contact reads it. */
class EmergencyContact(val id: String, val userId: String) {
    var contactName = ""
    var contactPhone = ""
    var isShareOrder = "0"
    var vaildMile = "0"
    var validBeginTime = ""
    var validEndTime = ""
}

/** A one-key alarm as the safety desk receives it. */
class Alarm(val orderId: String, val userId: String, val mode: String, val lat: Double, val lon: Double, val currentLocation: String) {
    val time = stamp()
}

private const val MAX_CONTACTS = 5
private val moduleModes = mapOf("2" to "ec", "3" to "tc", "4" to "od")
private val hhmm = Regex("([01]\\d|2[0-3]):[0-5]\\d")
private val alarmLists = WeakHashMap<StubServer, MutableList<Alarm>>()

/** The alarms raised on this server, oldest first. */
val StubServer.alarms: MutableList<Alarm> get() = synchronized(alarmLists) { alarmLists.getOrPut(this) { ArrayList() } }

/** Checks the call's contact fields, then stores them; auto-share needs a window "HH:mm" to "HH:mm" and a distance (km, 0 = none). */
private fun EmergencyContact.fill(c: Call) {
    val phone = c["contactPhone"]
    val share = c["isShareOrder"] == "1"
    if (c["contactName"].isBlank()) fail("联系人姓名不能为空")
    if (!Regex("1\\d{10}").matches(phone)) fail("联系人手机号格式不正确")
    if (phone == c.user.phone) fail("不可以添加自己的手机号")
    if (c.user.contacts.any { it !== this && it.contactPhone == phone }) fail("该联系人已添加")
    if (share && !(hhmm.matches(c["validBeginTime"]) && hhmm.matches(c["validEndTime"]))) fail("请选择生效时间")
    if (share && (c["vaildMile"].ifEmpty { "0" }.toDoubleOrNull() ?: -1.0) < 0) fail("请选择距离")
    contactName = c["contactName"].trim()
    contactPhone = phone
    isShareOrder = if (share) "1" else "0"
    vaildMile = if (share) c["vaildMile"].ifEmpty { "0" } else "0"
    validBeginTime = if (share) c["validBeginTime"] else ""
    validEndTime = if (share) c["validEndTime"] else ""
}

private fun Call.contact() = user.contacts.firstOrNull { it.id == this["id"] } ?: fail("紧急联系人不存在")

fun StubServer.safetyArea() {
    route("userEmergencyContact/list") { it.user.contacts }
    route("userEmergencyContact/add") { c ->
        if (c.user.contacts.size >= MAX_CONTACTS) fail("最多添加${MAX_CONTACTS}个紧急联系人")
        c.user.contacts.add(EmergencyContact(hex(8), c.user.id).apply { fill(c) })
        null
    }
    route("userEmergencyContact/update") { c ->
        c.contact().fill(c)
        null
    }
    route("userEmergencyContact/delete") { c ->
        c.user.contacts.remove(c.contact())
        null
    }
    route("alarm/call") { c ->
        val o = orders[c["orderId"]]?.takeIf { it.user === c.user && it.mode == moduleModes[c["moduleId"]] } ?: fail("订单不存在")
        val a = Alarm(o.id, c.user.id, o.mode, c["lat"].toDoubleOrNull() ?: 0.0, c["lon"].toDoubleOrNull() ?: 0.0, c["currentLocation"])
        alarms.add(a)
        println("ALARM from user ${a.userId} on order ${a.orderId} (${a.mode}) at ${a.lat},${a.lon} ${a.currentLocation}")
        null
    }
}
