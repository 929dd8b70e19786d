// Stand-in for the backend's wallet and payment endpoints: balance, pay (trade) password, bank card,
// account statement, withdrawals, ride credit purchases, and payment by balance or by provider
// (WeChat, Alipay). A provider payment counts only once the control interface confirms it
// (/stub/pay/confirm?orderNo=...); an operator audits withdrawals (/stub/withdraw/audit?id=&state=).
package stub.server

import java.text.SimpleDateFormat
import java.util.Date
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.round

/** Statement types (wallet/walletDetail; the app's filter offers 2, 3, 4, 11 and shows 4, 11 as spending). */
const val TYPE_TOP_UP = 2
const val TYPE_REFUND = 3
const val TYPE_WITHDRAW = 4
const val TYPE_PAY = 11

private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
private fun <T> List<T>.page(c: Call): List<T> {
    val size = c["size"].toIntOrNull() ?: 20
    return drop(((c["current"].toIntOrNull() ?: 1) - 1) * size).take(size)
}

/** A user's wallet. The pay password and the card fields are kept as the app sends them (hashed, Base64). */
class Wallet {
    var balance = 0.0
    var payPwd = ""
    var card: Map<String, String>? = null
    /** A card was just bound: the app's next step sets the pay password, even when one exists. */
    var cardJustBound = false
    val records = ArrayList<Map<String, Any>>()
    val purchases = ArrayList<Map<String, Any>>()
    val withdrawals = ArrayList<MutableMap<String, Any>>()

    /** Money in (+) or out (-) of the balance, with its statement entry. */
    fun book(type: Int, money: Double, remark: String) {
        balance = round((balance + money) * 100) / 100
        records.add(0, mapOf("id" to "${records.size + 1}", "remark" to remark, "money" to abs(money), "type" to type,
            "isIncome" to if (money > 0) 1 else 0, "createTime" to now(), "updateTime" to now()))
    }

    /** A payment from the balance with the pay password (code 2 when it is wrong); other areas call it. */
    fun pay(money: Double, pwd: String, remark: String, type: Int = TYPE_PAY) {
        if (payPwd.isEmpty()) fail("请先设置交易密码")
        if (pwd != payPwd) fail("支付密码错误", 2)
        if (money > balance) fail("余额不足")
        book(type, -money, remark)
    }
}

private val wallets = WeakHashMap<User, Wallet>()
val User.wallet: Wallet get() = synchronized(wallets) { wallets.getOrPut(this) { Wallet() } }

/** An order payable by its number: [paid] runs once, on a confirmed provider payment or a balance payment. */
class Payable(val user: User, val money: Double, val subject: String, val byBalance: Boolean = true, val paid: () -> Unit) {
    var isPaid = false
    fun settle() {
        isPaid = true
        paid()
    }
}

private val payablesOf = WeakHashMap<StubServer, MutableMap<String, Payable>>()
/** This server's payable orders by orderNo; the order and invoice areas add theirs. */
val StubServer.payables: MutableMap<String, Payable> get() = synchronized(payablesOf) { payablesOf.getOrPut(this) { HashMap() } }

/** The caller's unpaid order named by orderNo, its price checked against a sent price or payMoney. */
private fun StubServer.payable(c: Call): Payable {
    val p = payables[c["orderNo"]]?.takeIf { it.user === c.user } ?: fail("订单不存在")
    if (p.isPaid) fail("订单已支付")
    val price = c["price"].ifEmpty { c["payMoney"] }.toDoubleOrNull()
    if (price != null && abs(price - p.money) > 0.001) fail("支付金额不符")
    return p
}

fun StubServer.walletArea() {
    route("wallet/home") {
        val w = it.user.wallet
        // The invoice form reads whether a pay password is set under a blank key.
        val pwdSet = if (w.payPwd.isEmpty()) "" else "1"
        mapOf("balanceMoney" to w.balance, "payPwd" to pwdSet, "" to pwdSet) + w.card.orEmpty().minus("idCard")
    }
    // The pay password once or right after a card binding (other changes need the old one or an SMS code), or the bank card.
    route("wallet/bindBank") { c ->
        val w = c.user.wallet
        if (c["payPwd"].isNotEmpty()) {
            if (w.payPwd.isNotEmpty() && !w.cardJustBound) fail("交易密码已设置")
            w.payPwd = c["payPwd"]
            w.cardJustBound = false
        } else {
            val card = listOf("bankName", "cardNo", "idCard", "ownerName").associateWith { k -> c[k].ifEmpty { fail("请填写完整的银行卡信息") } }
            val number = String(java.util.Base64.getDecoder().decode(card["cardNo"]))
            if (number.length < 16 || !number.all(Char::isDigit)) fail("银行卡号不正确")
            w.card = card
            w.cardJustBound = true
        }
        null
    }
    // The password's key is blank in the app.
    route("wallet/checkPayPwd") { c ->
        val w = c.user.wallet
        if (w.payPwd.isEmpty()) fail("请先设置交易密码")
        if (c[""].ifEmpty { c["payPwd"] } != w.payPwd) fail("交易密码错误")
        null
    }
    route("safeZone/updatePayPwd") { c ->
        val w = c.user.wallet
        if (w.payPwd.isEmpty() || c["payPwd"] != w.payPwd) fail("原交易密码错误")
        w.payPwd = c["newPayPwd"].ifEmpty { fail("请输入新交易密码") }
        null
    }
    // A forgotten password: the SMS code (type 3) sent to the user's own phone.
    route("safeZone/resetPayPwd") { c ->
        val user = c.user
        val pwd = c["payPwd"].ifEmpty { fail("请输入新交易密码") }
        takeCode(user.phone, "3", c["code"])
        user.wallet.payPwd = pwd
        null
    }
    route("wallet/walletDetail") { c ->
        val type = c["type"].toIntOrNull() ?: -1
        val (from, to) = c["beginTime"] to c["endTime"]
        c.user.wallet.records.filter {
            val day = (it["createTime"] as String).take(10)
            (type == -1 || it["type"] == type) && (from.isEmpty() || day >= from) && (to.isEmpty() || day <= to)
        }.page(c)
    }
    route("wallet/withdraw") { c ->
        val w = c.user.wallet
        val money = c["money"].toDoubleOrNull()?.takeIf { it > 0 } ?: fail("请输入提现金额")
        if (w.card == null) fail("请先绑定银行卡")
        w.pay(money, c["payPwd"], "余额提现", TYPE_WITHDRAW)
        w.withdrawals.add(0, mutableMapOf("id" to hex(4), "applyMoney" to money, "balance" to w.balance, "auditState" to 0,
            "auditMark" to "", "auditTime" to "", "createTime" to now()))
        null
    }
    route("wallet/withdrawList") { it.user.wallet.withdrawals.page(it) }
    // Operator: state 1 paid out, 2 refused (the money goes back to the balance).
    route("stub/withdraw/audit") { c ->
        val w = users.values.map { it.wallet }.firstOrNull { w -> w.withdrawals.any { it["id"] == c["id"] } } ?: fail("no such withdrawal")
        val rec = w.withdrawals.first { it["id"] == c["id"] }
        val state = c["state"].toIntOrNull()?.takeIf { it == 1 || it == 2 } ?: fail("state must be 1 or 2")
        if (rec["auditState"] != 0) fail("already audited")
        rec += mapOf("auditState" to state, "auditMark" to c["mark"], "auditTime" to now())
        if (state == 2) w.book(TYPE_REFUND, rec["applyMoney"] as Double, "提现退回")
        true
    }

    route("expenseMoney/rule") { data["expenseMoneyRules"] }
    // The amounts are the rule's, whatever the app sends; the purchase counts once paid.
    route("expenseMoney/order") { c ->
        val user = c.user
        val rule = data["expenseMoneyRules"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["id"].asString == c["expenseMoneyRuleId"] } ?: fail("抵扣金规则不存在")
        val (buy, back) = rule["buyMoney"].asDouble to rule["returnMoney"].asDouble
        val orderNo = "E" + hex(6)
        payables[orderNo] = Payable(user, buy, "购买乘车抵扣金", byBalance = false) {
            user.wallet.book(TYPE_TOP_UP, buy + back, "购买乘车抵扣金")
            user.wallet.purchases.add(0, mapOf("id" to orderNo, "buyMoney" to buy, "returnMoney" to back, "createTime" to now()))
        }
        mapOf("orderNo" to orderNo)
    }
    route("expenseMoney/list") { it.user.wallet.purchases.page(it) }

    route("pay/wechatPay") { c ->
        payable(c)
        val prepay = mapOf("appId" to "YOUR_WECHAT_APP_ID", "partnerId" to "1900000109", "prepayId" to "wx" + hex(8),
            "nonceStr" to hex(8), "timeStamp" to "${System.currentTimeMillis() / 1000}", "package" to "Sign=WXPay")
        prepay + ("sign" to md5(prepay.toSortedMap().entries.joinToString("&")).uppercase())
    }
    route("pay/aliPay") { c ->
        val p = payable(c)
        mapOf("orderInfo" to "out_trade_no=${c["orderNo"]}&total_amount=${p.money}&subject=${c["subject"]}&sign=${md5(c["orderNo"] + p.money)}")
    }
    route("pay/balancePay") { c ->
        val p = payable(c)
        if (!p.byBalance) fail("该订单不支持余额支付")
        p.user.wallet.pay(p.money, c["payPwd"], p.subject)
        p.settle()
        null
    }
    route("stub/pay/confirm") { c ->
        payables[c["orderNo"]]?.takeUnless { it.isPaid }?.settle() ?: fail("no unpaid order ${c["orderNo"]}")
        true
    }
}
