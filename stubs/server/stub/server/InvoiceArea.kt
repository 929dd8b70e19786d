// The invoice area: the user's paid, not yet invoiced trips with the postage rule (data.json
// "invoice": postFee, free from fullMoney), invoice requests, their postage (balance here, or the
// providers through `payables`), detail and history. /stub/invoice/trip makes a paid trip for tests;
// /stub/invoice/state moves an invoice on, as the operator issues and posts it.
package stub.server

import com.google.gson.JsonObject
import kotlin.math.abs
import kotlin.math.roundToLong

/** An invoice as the app's Invoice reads it; its trips as InvoiceTrip. */
class Invoice(val id: String, @Transient val user: User, c: Call, @Transient val orders: List<Order>, val postFee: Double) {
    val userId = user.id
    val orderNo = "IV" + stamp(pattern = "yyyyMMddHHmmss") + id
    val type = c["type"].toIntOrNull() ?: 0
    val titleType = c["titleType"]
    val title = c["title"]
    val taxNumber = c["taxNumber"]
    val bankInfo = c["bankInfo"]
    val receiver = c["receiver"]
    val contact = c["contact"]
    val address = c["address"]
    val email = c["email"]
    val payType = c["payType"]
    val mark = c["mark"]
    val contactInfo = c["contactInfo"]
    val orderIds = orders.joinToString(",") { it.id }
    val invoiceMoney = (orders.sumOf { it.payMoney } * 100).roundToLong() / 100.0
    val createTime = stamp()
    var state = 0
    var postNumber = ""
    var express = ""
    var isPostPaid = postFee == 0.0
    val list = orders.map { mapOf("depAddress" to it.depAddress, "destAddress" to it.destAddress, "money" to it.payMoney, "ridingTime" to it.ridingTime, "serviceName" to it.serviceName) }
}

private val invoicesOf = java.util.WeakHashMap<StubServer, MutableList<Invoice>>()
val StubServer.invoices: MutableList<Invoice> get() = synchronized(invoicesOf) { invoicesOf.getOrPut(this) { ArrayList() } }
private val StubServer.rule: JsonObject get() = data["invoice"].asJsonObject
private fun StubServer.invoiceable(u: User) = orders.values.filter { o -> o.user === u && o.state == 9 && invoices.none { o in it.orders } }
private fun StubServer.invoice(c: Call) = invoices.firstOrNull { it.user === c.user && it.id == c["id"].ifEmpty { c[""] } } ?: fail("发票不存在")
private fun <T> Call.page(list: List<T>): List<T> {
    val size = this["size"].toIntOrNull() ?: 20
    return list.drop(((this["current"].toIntOrNull() ?: 1) - 1) * size).take(size)
}

fun StubServer.invoiceArea() {
    route("invoice/postFee") { mapOf("postFee" to rule["postFee"].asDouble, "fullMoney" to rule["fullMoney"].asDouble) }
    route("invoice/orderList") { c -> c.page(invoiceable(c.user).reversed()).map { json(it) } }
    // The trips must be the caller's paid, not invoiced ones; postage is free from fullMoney on.
    // Trips held by an application whose postage is unpaid may be applied for again: the new one replaces it.
    route("invoice/apply") { c ->
        val unpaid = invoices.filter { it.user === c.user && !it.isPostPaid }
        val mine = (invoiceable(c.user) + unpaid.flatMap { it.orders }).associateBy { it.id }
        val trips = c["orderIds"].split(',').filter { it.isNotEmpty() }.map { mine[it] ?: fail("行程不可开票") }.ifEmpty { fail("请选择行程") }
        if (c["title"].isEmpty() || c["email"].isEmpty()) fail("请填写完整的开票信息")
        if (c["titleType"] == "0" && c["taxNumber"].length !in setOf(15, 17, 18, 20)) fail("请输入正确的税号")
        if (c["type"] == "1" && (c["receiver"].isEmpty() || c["contact"].isEmpty() || c["address"].isEmpty())) fail("请填写收件信息")
        val sum = trips.sumOf { it.payMoney }
        val fee = if (rule["fullMoney"].asDouble.let { it > 0 && sum >= it }) 0.0 else rule["postFee"].asDouble
        unpaid.filter { it.orders.any { o -> o in trips } }.forEach { invoices.remove(it); payables.remove(it.orderNo) }
        val inv = Invoice(((invoices.maxOfOrNull { it.id.toInt() } ?: 0) + 1).toString(), c.user, c, trips, fee)
        invoices.add(inv)
        if (fee > 0) payables[inv.orderNo] = Payable(c.user, fee, "发票邮费") { inv.isPostPaid = true }
        mapOf("orderId" to inv.id, "orderNo" to inv.orderNo)
    }
    // The pay password's key is blank in the app.
    route("invoice/payOrderBalance") { c ->
        val p = payables[c["orderNo"]]?.takeIf { it.user === c.user && !it.isPaid } ?: fail("订单不存在")
        if (abs((c["payMoney"].toDoubleOrNull() ?: p.money) - p.money) > 0.001) fail("支付金额不符")
        p.user.wallet.pay(p.money, c[""].ifEmpty { c["payPwd"] }, p.subject)
        p.settle()
        null
    }
    route("invoice/detail") { c -> invoice(c) }
    route("invoice/list") { c -> c.page(invoices.filter { it.user === c.user }.reversed()) }
    // A paid trip of the user with this phone, worth money: stub/invoice/trip?phone=&money=
    route("stub/invoice/trip") { c ->
        val user = users.values.firstOrNull { it.phone == c["phone"] } ?: fail("no such user")
        val type = data["orders"].asJsonObject["ec"].asJsonObject["carTypes"].asJsonArray[0].asJsonObject
        val o = Order((orders.size + 1).toString(), "ec", user, c, type, c["money"].toDouble())
        orders[o.id] = o
        o.state = 8
        orderPaid(o, 3)
        json(o)
    }
    // Operator: 1 issued, 2 sent, 3 posted (with express and postNumber): stub/invoice/state?id=&state=
    route("stub/invoice/state") { c ->
        val inv = invoices.firstOrNull { it.id == c["id"] } ?: fail("no such invoice")
        inv.state = c["state"].toIntOrNull()?.takeIf { it in inv.state + 1..3 } ?: fail("state must be ahead, up to 3")
        inv.express = c["express"]
        inv.postNumber = c["postNumber"]
        true
    }
}
