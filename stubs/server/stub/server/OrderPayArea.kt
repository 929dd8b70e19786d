// Stand-in for the backend's order payments: a booking to prepay (1, when the mode's "prepayBookings"
// is set in data.json), an ended order (8) or an unpaid cancel fee (15) becomes payable by its orderNo
// (pay/balancePay, or pay/wechatPay and pay/aliPay confirmed by /stub/pay/confirm), and
// {m}/userOrder/payOrderBalance pays it from the balance with the pay password (code 2 when wrong).
package stub.server

/** What the order owes now: the fare when ended, the cancel fee when cancelled unpaid. */
private val Order.owed get() = if (state == 15) cancelMoney else payMoney

/** Called when an order reaches 1, 8 or 15: a payment of that sum settles it. */
fun StubServer.orderPayable(o: Order) {
    // A payable's settlement does not name the way it was paid: recorded as WeChat (1).
    payables[o.orderNo] = Payable(o.user, o.owed, "乘车费用") { orderPaid(o, 1) }
}

fun StubServer.orderPayArea() {
    for (m in listOf("ec", "tc", "od")) route("$m/userOrder/payOrderBalance") { c ->
        val o = orders.values.firstOrNull { it.orderNo == c["orderNo"] && it.user === c.user } ?: fail("订单不存在")
        if (o.state !in listOf(1, 8, 15)) fail("订单无需支付")
        val money = c["payMoney"].toDoubleOrNull()
        if (money != null && Math.abs(money - o.owed) > 0.001) fail("支付金额不符")
        o.user.wallet.pay(o.owed, c["payPwd"], "乘车费用")
        payables[o.orderNo]?.isPaid = true
        orderPaid(o, 0)
        o.orderNo
    }
}
