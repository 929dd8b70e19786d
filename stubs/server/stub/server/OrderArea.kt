// Stand-in for the backend's order engine for express car (ec), taxi (tc) and designated driver (od):
// car types priced from the straight line between the two points with the fare table in data.json
// ("orders"), orders through their states (2 searching, 3 accepted, 4 driver on the way, 5 arrived,
// 6 aboard, 7 under way, 8 ended unpaid, 9 paid, 15 cancelled with the fee unpaid, 20/21/22 cancelled
// by the user / driver / platform), each change pushed on the order socket; the home screen's banner
// and unfinished order, trip lists, sharing, rating and complaints. Drivers are other machines: the
// control interface /stub/driver/... places them and takes an order through its steps.
package stub.server

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

private val modes = listOf("ec", "tc", "od")
/** The cancel code pushed when no driver took the order, per mode. */
private val noDriverCode = mapOf("ec" to 120, "tc" to 220, "od" to 420)

private fun Call.num(key: String) = this[key].toDoubleOrNull() ?: 0.0
private fun JsonObject.num(key: String) = this[key]?.asDouble ?: 0.0
private fun r2(x: Double) = (x * 100).roundToLong() / 100.0
private fun now() = System.currentTimeMillis()
fun stamp(ms: Long = now(), pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern).format(Date(ms))
private fun millis(s: String) = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
    .firstNotNullOfOrNull { runCatching { SimpleDateFormat(it).parse(s).time }.getOrNull() } ?: now()

/** Metres between two points on the earth's surface. */
fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
    return 2 * 6371000 * asin(sqrt(a))
}

/** A driver placed by the control interface, as the app's DriverInfo reads it. */
class Driver(val driverId: String, c: Call) {
    val driverName = c["name"]
    val phone = c["phone"]
    val areaNo = c["areaNo"].ifEmpty { "86" }
    val easemobId = "d$driverId"
    val avatar = c["avatar"]
    val gender = c["gender"]
    val vehicleNo = c["vehicleNo"]
    val vehicleColor = c["vehicleColor"]
    val brand = c["brand"]
    val model = c["model"]
    val licenseDate = c["licenseDate"]
    val operatorName = c["operatorName"]
    val modes = c["mode"].split(',')
    var lat = c.num("lat")
    var lon = c.num("lon")
    var avgServiceScore = 5.0
    var orderCount = 0
    var cancelRate = 0.0
    @Transient var accepted = 0
    @Transient var cancelled = 0
    @Transient val scores = ArrayList<Double>()
}

/** A fare's parts under the names the app's Order reads (carType gives CarType's names). */
class Fare(t: JsonObject, km: Double, minutes: Int, night: Boolean, booking: Boolean) {
    val startFee = t.num("startFee")
    val orderKm = r2(km)
    val orderFee = r2((km - t.num("startKm")).coerceAtLeast(0.0) * t.num("kmFee"))
    val orderTimeMin = minutes.toString()
    val orderTimeFee = r2(minutes * t.num("minuteFee"))
    val orderLongKm = r2((km - t.num("longKm")).coerceAtLeast(0.0))
    val orderLongFee = r2(orderLongKm * t.num("longKmFee"))
    val orderNightKmFee = if (night) r2(km * t.num("nightKmFee")) else 0.0
    val orderNightTimeFee = if (night) r2(minutes * t.num("nightMinuteFee")) else 0.0
    /** The same three under the names CarType and the designated driver's finished trip read. */
    val longFee = orderLongFee
    val nightKmFee = orderNightKmFee
    val nightTimeFee = orderNightTimeFee
    val appointmentServiceFee = if (booking) t.num("bookingFee") else 0.0
    val appointmentServiceKm = if (booking) orderKm else 0.0
    /** Tenths paid of the booking fee: 10 is no discount. */
    val appointmentServiceFeeDiscount = t.num("bookingDiscount")
    val appointmentServiceDiscountFee = r2(appointmentServiceFee * appointmentServiceFeeDiscount / 10)
    val total = r2(startFee + orderFee + orderTimeFee + orderLongFee + orderNightKmFee + orderNightTimeFee + appointmentServiceDiscountFee)
}

/** One order as the app's Order reads it; comfirmCall's parameters in [c], the car type [type]. */
class Order(val id: String, @Transient val mode: String, @Transient val user: User, c: Call, @Transient val type: JsonObject, fare: Double) {
    val orderId = id
    val orderNo = mode.uppercase() + stamp(pattern = "yyyyMMddHHmmss") + id
    var state = 2
    val createTime = stamp()
    val waitTime = createTime
    val isAppointmentOrder = if (c["isAppointmentOrder"] == "1") 1 else 0
    val ridingTime = c["ridingTime"].ifEmpty { createTime }
    val ridingTimeLate = ridingTime
    val depAddress = c["depAddress"]
    val depLat = c.num("depLat")
    val depLon = c.num("depLon")
    var destAddress = c["destAddress"]
    var destLat = c.num("destLat")
    var destLon = c.num("destLon")
    val mark = c["mark"]
    val ridingNum = c["ridingNum"].toIntOrNull() ?: 1
    val serviceTypeId = c["serviceTypeId"]
    val serviceName = type["serviceName"].asString
    val linkman = c["linkman"]
    val linkphone = c["linkphone"]
    val redPacketFee = c.num("redPacketFee")
    val couponId = c["couponId"]
    val couponMoney = if (couponId.isEmpty()) 0.0 else r2((c.num("money") - c.num("payMoney")).coerceAtLeast(0.0))
    var money = r2(fare * ridingNum)
    var payMoney = r2((money - couponMoney).coerceAtLeast(0.0))
    var payType = 0
    var driverId = ""
    var driverInfo: Driver? = null
    var waitTimeDriver = ""
    var beginTravelTime = ""
    var addUpMeter = 0.0
    var orderWaitMin = "0"
    var orderWaitFee = 0.0
    var cancelMoney = 0.0
    var reason = ""
    var reasonMark = ""
    var isEvaluate = 0
    var userEvaluation: Map<String, Any>? = null
    val complaints = ArrayList<Map<String, String>>()
    /** The taxi a booking named by its plate: it takes the order unless the control names another. */
    @Transient val wantedDriver = c["driverId"]
    @Transient var acceptedAt = 0L
    @Transient var cancelState = 0
    @Transient var fare: Fare? = null
    @Transient val shareKey = hex(8)
}

private fun StubServer.settings(mode: String? = null): JsonObject =
    data["orders"].asJsonObject.let { if (mode == null) it else it[mode].asJsonObject }

private fun StubServer.carTypes(mode: String) = settings(mode)["carTypes"].asJsonArray.map { it.asJsonObject }

private fun StubServer.minutes(km: Double) = ceil(km / settings().num("citySpeedKmh") * 60).toInt()

private fun StubServer.night(ms: Long): Boolean {
    val h = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.HOUR_OF_DAY)
    val (from, to) = settings()["nightHours"].asJsonArray.map { it.asInt }
    return if (from > to) h >= from || h < to else h in from until to
}

private fun StubServer.priced(type: JsonObject, km: Double, minutes: Int, start: String, booking: Boolean) =
    Fare(type, km, minutes, night(millis(start)), booking)

private fun Call.km(): Double {
    if (listOf("depLat", "depLon", "destLat", "destLon").any { this[it].toDoubleOrNull() == null }) fail("请选择出发地和目的地")
    return metres(num("depLat"), num("depLon"), num("destLat"), num("destLon")) / 1000
}

private fun StubServer.merge(a: Any, b: Any) = gson.toJsonTree(a).asJsonObject.apply { gson.toJsonTree(b).asJsonObject.entrySet().forEach { (k, v) -> add(k, v) } }

/** The order as the app reads it: its fields plus, once ended, the fare parts; a taxi's orderFee is its metered fare. */
fun StubServer.json(o: Order): JsonObject = merge(o, o.fare ?: Any()).apply {
    o.fare?.takeIf { o.mode == "tc" }?.let { addProperty("orderFee", r2(o.money - o.redPacketFee - it.appointmentServiceDiscountFee)) }
}

/** A car type as the app's CarType reads it, priced per rider. */
private fun StubServer.carType(t: JsonObject, f: Fare, minutes: Int) = merge(f, mapOf(
    "typeId" to t["typeId"].asString, "serviceName" to t["serviceName"].asString, "serviceImg" to t["serviceImg"].asString,
    "cost" to f.total, "linePointCost" to f.total, "couponId" to "", "couponMoney" to 0.0, "destination" to minutes))

/** The caller's order named by orderId. */
private fun StubServer.order(c: Call): Order = orders[c["orderId"]]?.takeIf { it.user === c.user } ?: fail("订单不存在")

private fun StubServer.busy(d: Driver) = orders.values.any { it.driverInfo === d && it.state in 3..7 }

private fun StubServer.freeDrivers(mode: String, lat: Double, lon: Double) =
    drivers.values.filter { mode in it.modes && !busy(it) }.sortedBy { metres(lat, lon, it.lat, it.lon) }

/** Sets the order's state and pushes it (code 1) to its user. */
private fun StubServer.state(o: Order, state: Int, code: Int = 0) {
    o.state = state
    if (state == 1 || state == 8 || state == 15) orderPayable(o)
    socket.push(o.user.id, "1", mapOf("orderId" to o.id, "state" to state, "code" to code))
}

/** Marks a prepaid booking (1 -> searching), an ended order (8) or an unpaid cancel fee (15) paid, for the paying areas, and pushes it. */
fun StubServer.orderPaid(o: Order, payType: Int) {
    o.payType = payType
    when (o.state) {
        1 -> state(o, 2)
        8 -> state(o, 9)
        15 -> {
            state(o, o.cancelState)
            socket.push(o.user.id, "5", mapOf("orderId" to o.id))
        }
        else -> fail("订单无需支付")
    }
}

/** The fee a user's cancel costs now: none before acceptance and within the free minutes, unless the driver has arrived. */
private fun StubServer.cancelFee(o: Order): Double {
    if (o.state !in 1..5) fail("订单当前不能取消")
    val s = settings(o.mode)
    val late = o.state == 5 || o.state >= 3 && now() > o.acceptedAt + s.num("freeCancelMinutes") * 60000
    return if (late) s.num("cancelFee") else 0.0
}

/** Minutes waited past the free wait since the driver arrived, and their fee. */
private fun StubServer.waited(o: Order): Pair<Int, Double> {
    val s = settings(o.mode)
    val min = ceil((now() - millis(o.waitTimeDriver)) / 60000.0 - s.num("freeWaitMinutes")).toInt().coerceAtLeast(0)
    return min to r2(min * s.num("waitFeePerMinute"))
}

fun StubServer.orderArea() {
    for (m in modes) {
        route("$m/userOrder/getSystemSet") { data["orderSettings"] }
        route("$m/userOrder/nearDrivers") { c ->
            freeDrivers(m, c.num("lat"), c.num("lon")).map { it to metres(c.num("lat"), c.num("lon"), it.lat, it.lon) / 1000 }
                .filter { it.second <= settings().num("nearKm") }
                .map { (d, km) -> mapOf("driverId" to d.driverId, "lat" to d.lat, "lon" to d.lon, "distances" to r2(km), "time" to minutes(km)) }
        }
        route("$m/userOrder/callCostList") { c ->
            val km = c.km()
            carTypes(m).map { carType(it, priced(it, km, minutes(km), c["ridingTime"], c["isAppointmentOrder"] == "1"), minutes(km)) }
        }
        route("$m/userOrder/isAddEmergencyContact") { if (it.user.contacts.isNotEmpty()) "1" else "0" }
        route("$m/userOrder/comfirmCall") { c ->
            if (orders.values.any { it.user === c.user && it.state in 1..7 }) fail("您还有进行中的订单")
            val t = carTypes(m).firstOrNull { it["typeId"].asString == c["serviceTypeId"] } ?: fail("请选择车型")
            val km = c.km()
            val fare = priced(t, km, minutes(km), c["ridingTime"], c["isAppointmentOrder"] == "1")
            val o = Order((orders.size + 1).toString(), m, c.user, c, t, fare.total)
            orders[o.id] = o
            if (o.isAppointmentOrder == 1 && settings(m)["prepayBookings"]?.asBoolean == true) state(o, 1)
            mapOf("orderId" to o.id, "orderNo" to o.orderNo)
        }
        route("$m/userOrder/getOrderInfo") { json(order(it)) }
        route("$m/userOrder/getFreeCancelTime") { c ->
            val o = order(c)
            stamp((if (o.acceptedAt > 0) o.acceptedAt else now()) + settings(o.mode).num("freeCancelMinutes").toLong() * 60000, "yyyy-MM-dd HH:mm")
        }
        route("$m/userOrder/getWaitTime") { c ->
            val o = order(c)
            mapOf("freeWaitMinutes" to settings(o.mode).num("freeWaitMinutes").toInt(), "waitTime" to o.waitTime,
                "waitTimeDriver" to o.waitTimeDriver, "beginTravelTime" to o.beginTravelTime)
        }
        route("$m/userOrder/getWaitFee") { c ->
            val o = order(c)
            mapOf("waitFee" to if (o.state == 5) waited(o).second else o.orderWaitFee)
        }
        route("$m/userOrder/imputedCancelMoney") { c -> cancelFee(order(c)).let { if (m == "tc") it.toString() else it } }
        route("$m/userOrder/cancelOrder") { c ->
            val o = order(c)
            o.cancelMoney = cancelFee(o)
            o.reason = c["reason"]
            o.reasonMark = c["reasonMark"]
            o.cancelState = 20
            state(o, if (o.cancelMoney > 0) 15 else 20)
            null
        }
        route("$m/userOrder/querList") { c ->
            val size = c["size"].toIntOrNull() ?: 20
            orders.values.filter { it.user === c.user && it.mode == m }.reversed()
                .drop(((c["current"].toIntOrNull() ?: 1) - 1) * size).take(size).map { json(it) }
        }
        // A blank orderId (the trip safety centre's share passes none) shares the user's trip under way.
        route("$m/shareOrder") { c ->
            val o = if (c["orderId"].isNotEmpty()) order(c) else orders.values.lastOrNull { it.user === c.user && it.mode == m && it.state in 2..7 } ?: fail("订单不存在")
            "http://127.0.0.1:$port/h5/trip.html?key=${o.shareKey}"
        }
    }
    // The shared trip page's data (h5/trip.html), for whoever holds the link.
    route("share/trip") { c ->
        val o = orders.values.firstOrNull { it.shareKey == c["key"] } ?: fail("行程不存在")
        mapOf("state" to o.state, "depAddress" to o.depAddress, "destAddress" to o.destAddress, "driverName" to o.driverInfo?.driverName,
            "vehicleNo" to o.driverInfo?.vehicleNo, "lat" to o.driverInfo?.lat, "lon" to o.driverInfo?.lon)
    }
    route("home/getServiceOrderList") { c ->
        orders.values.lastOrNull { it.user === c.user && it.state in 1..7 }?.let { mapOf("id" to it.id, "type" to modes.indexOf(it.mode)) }
    }
    route("home/bannerAdsList") { data["banners"].asJsonArray.firstOrNull() }
    // Taxis whose plate holds the text (any case).
    route("driver/getDriverByVehicleNo") { c ->
        c.user
        val key = c["vehicleNo"].trim()
        if (key.isEmpty()) fail("请输入要搜索的车牌号")
        drivers.values.filter { "tc" in it.modes && it.vehicleNo.contains(key, ignoreCase = true) }
            .map { mapOf("driverId" to it.driverId, "vehicleNo" to it.vehicleNo, "brand" to it.brand, "model" to it.model) }
    }
    route("evaluationComplaint/evaluation") { c ->
        val o = order(c)
        if (o.state != 9 || o.isEvaluate == 1) fail("该订单不能评价")
        val score = c["serviceScore"].toDoubleOrNull() ?: fail("请评分")
        o.isEvaluate = 1
        o.userEvaluation = mapOf("serviceScore" to score, "detail" to c["detail"], "templateContent" to c["templateContent"])
        o.driverInfo?.run {
            scores.add(score)
            avgServiceScore = r2(scores.average())
        }
        o.userEvaluation
    }
    route("evaluationComplaint/complaint") { c ->
        order(c).complaints.add(c.params)
        null
    }
    driverControl()
}

/** The control interface for the drivers (other machines): each step answers the order. */
private fun StubServer.driverControl() {
    fun step(c: Call, from: Int, to: Int, code: Int = 0, then: Order.() -> Unit = {}): JsonObject {
        val o = orders[c["orderId"]] ?: fail("no such order")
        if (o.state != from) fail("order ${o.id} is in state ${o.state}, not $from")
        o.then()
        state(o, to, code)
        return json(o)
    }
    route("stub/driver/place") { c ->
        val id = c["id"].ifEmpty { "D${drivers.size + 1}" }
        if (id in drivers) fail("driver $id exists")
        if (c["mode"].split(',').any { it !in modes }) fail("mode must be ec, tc and/or od")
        Driver(id, c).also { drivers[id] = it }
    }
    route("stub/driver/accept") { c ->
        step(c, 2, 3) {
            val d = drivers[c["driverId"].ifEmpty { wantedDriver }] ?: freeDrivers(mode, depLat, depLon).firstOrNull() ?: fail("no free $mode driver placed")
            if (busy(d)) fail("driver ${d.driverId} is busy")
            d.accepted++
            driverId = d.driverId
            driverInfo = d
            acceptedAt = now()
        }.also { orders.getValue(c["orderId"]).run { if (isAppointmentOrder == 1) socket.push(user.id, "2", mapOf("orderId" to id)) } }
    }
    route("stub/driver/depart") { step(it, 3, 4) }
    route("stub/driver/arrive") { step(it, 4, 5) { waitTimeDriver = stamp() } }
    route("stub/driver/aboard") { c ->
        step(c, 5, 6) {
            val (min, fee) = waited(this)
            orderWaitMin = min.toString()
            orderWaitFee = fee
        }
    }
    route("stub/driver/start") { step(it, 6, 7) { beginTravelTime = stamp() } }
    // A new position of the driver (by driverId, or the order's): adds to the mileage under way, pushes code 3.
    route("stub/driver/move") { c ->
        val d = drivers[c["driverId"]] ?: orders[c["orderId"]]?.driverInfo ?: fail("no such driver")
        val o = orders.values.lastOrNull { it.driverInfo === d && it.state in 3..7 }
        if (o?.state == 7) o.addUpMeter += metres(d.lat, d.lon, c.num("lat"), c.num("lon"))
        d.lat = c.num("lat")
        d.lon = c.num("lon")
        if (o == null) return@route d
        socket.push(o.user.id, "3", mapOf("orderId" to o.id, "lat" to d.lat, "lon" to d.lon, "addUpMeter" to r2(o.addUpMeter)))
        json(o)
    }
    route("stub/driver/finish") { c ->
        step(c, 7, 8) {
            val begin = millis(beginTravelTime)
            val f = priced(type, addUpMeter / 1000, ceil((now() - begin) / 60000.0).toInt(), beginTravelTime, isAppointmentOrder == 1)
            fare = f
            money = r2(f.total * ridingNum + orderWaitFee + redPacketFee)
            payMoney = r2((money - couponMoney).coerceAtLeast(0.0))
            driverInfo!!.orderCount++
        }
    }
    route("stub/driver/cancel") { c ->
        val o = orders[c["orderId"]] ?: fail("no such order")
        step(c, o.state.takeIf { it in 3..6 } ?: fail("order ${o.id} has no driver to cancel"), 21, 19) {
            reason = c["reason"]
            driverInfo!!.run {
                cancelled++
                cancelRate = r2(cancelled.toDouble() / accepted)
            }
        }
    }
    route("stub/driver/noDriver") { c ->
        val o = orders[c["orderId"]] ?: fail("no such order")
        step(c, 2, 22, noDriverCode.getValue(o.mode)) { reason = c["reason"] }
    }
    // The trip's destination changed (code 4: the app fetches the order again).
    route("stub/driver/change") { c ->
        val o = orders[c["orderId"]]?.takeIf { it.state in 2..7 } ?: fail("no such order under way")
        o.destAddress = c["destAddress"]
        o.destLat = c.num("destLat")
        o.destLon = c.num("destLon")
        socket.push(o.user.id, "4", mapOf("orderId" to o.id))
        json(o)
    }
    route("stub/orders") { c -> orders.values.filter { it.user.phone == c["phone"] }.map { json(it) } }
}
