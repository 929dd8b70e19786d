/*
 * Tests the order detail screens for cancel reasons, complaints, the taxi price breakdown, payment
 * and the people-count wheel against the stub server. Two StubServer extensions build the
 * fixtures: ask posts a form with a user's token, and orderOf places a driver, calls an order
 * through ask and then pushes it through driver control steps. Each test then opens one screen for
 * that order and reads the server's Order back to see what the screen sent. State is shared
 * through the server inherited from ServerTest and the User and Order objects it keeps.
 */
package com.privevex.user

import android.app.Activity
import android.content.Intent
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Gson
import com.privevex.user.ui.common.dialog.PayDialog
import com.privevex.user.ui.express_car.ComplaintActivity
import com.privevex.user.ui.express_car.dialogs.SelectPeopleCountDialog
import com.contrarywind.view.WheelView
import com.privevex.user.ui.user.SafeCenterActivity
import org.jetbrains.anko.support.v4.withArguments
import com.privevex.user.ui.replace_car.RCCancelOrder1Activity
import com.privevex.user.ui.taxi.TCOrderPriceDetailActivity
import com.privevex.user.ui.replace_car.RCCancelOrder2Activity
import com.yqtravel.user.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.Order
import stub.server.StubServer
import stub.server.TYPE_TOP_UP
import stub.server.User
import stub.server.json
import stub.server.stamp
import stub.server.md5
import stub.server.wallet
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A user's own request to the stub server, as the app sends it (form, token header). */
fun StubServer.ask(user: User, path: String, vararg p: Pair<String, Any>): JsonObject {
    // Goes straight to the server's port on localhost, so the request does not pass through the
    // app's API client.
    val c = URL("http://127.0.0.1:$port/$path").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    // The token header is how the stub server ties the request to this user.
    c.setRequestProperty("token", user.token)
    // Each value becomes a string and is URL-encoded while keys are not, e.g. "depLat" to 39.9 is
    // written as depLat=39.9, joined with &.
    c.outputStream.use { o -> o.write(p.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode("$v", "UTF-8") }.toByteArray()) }
    // Reads the whole body as JSON; a reply that is not a JSON object throws here.
    return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
}

/** An order of [mode] placed by [user] and taken by the driver control through [steps]. */
fun StubServer.orderOf(user: User, mode: String, vararg steps: String, booking: Boolean = false): Order {
    // A driver is placed near the pickup before the call, so there is one to take the order.
    control("driver/place?mode=$mode&name=Wang&phone=13900000000&vehicleNo=A12345&lat=39.9&lon=116.4")
    val id = ask(user, "$mode/userOrder/comfirmCall", "serviceTypeId" to "${mode}1", "depAddress" to "天安门", "depLat" to 39.9,
        "depLon" to 116.4, "destAddress" to "西单", "destLat" to 39.91, "destLon" to 116.37, "isAppointmentOrder" to if (booking) 1 else 0,
        "ridingTime" to stamp(System.currentTimeMillis() + 3600_000))["data"].asJsonObject["orderId"].asString
    // A step whose control call returns null stops the fixture at once with the step's name, so no
    // assertion runs on a half-advanced order.
    steps.forEach { control("driver/$it?orderId=$id") ?: error("step $it refused") }
    // getValue throws if the server did not record an order under the returned id.
    return orders.getValue(id)
}

@RunWith(RobolectricTestRunner::class)
class OrderDetailTest : ServerTest() {

    /**
     * Each pair becomes a string extra on the intent before the activity is set up.
     */
    private fun <A : Activity> open(screen: Class<A>, vararg extras: Pair<String, String>): A =
        Robolectric.buildActivity(screen, Intent(RuntimeEnvironment.getApplication(), screen).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /** Picks the second reason on a reason form, sends it and waits for the screen's RESULT_OK. */
    private fun sendReason(act: Activity) {
        (act.findViewById<RadioGroup>(R.id.rg_reason).getChildAt(1) as RadioButton).performClick()
        // This remark text is what the server is expected to store as reasonMark.
        act.findViewById<TextView>(R.id.et_remark).text = "太慢"
        act.findViewById<TextView>(R.id.tv_confirm).performClick()
        // The form finishes itself once the server accepts, so finishing marks the answer.
        waitUntil("the answer") { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
    }

    private fun cancelOn(screen: Class<out Activity>, order: Order, then: (Activity) -> Unit = {}) {
        val act = open(screen, "id" to order.id, "mode" to order.mode)
        then(act)
        sendReason(act)
        // The second radio button's reason and the remark must both reach the server's order,
        // compared as one pair.
        assertEquals("司机迟到或联系不上" to "太慢", order.reason to order.reasonMark)
    }

    @Test
    fun aFreeTaxiCancelBeforeAcceptanceCostsNothing() {
        val user = loginAs(server, "13800000011")
        // No driver steps, so the order is still unanswered when the cancel form is sent.
        val order = server.orderOf(user, "tc")
        cancelOn(RCCancelOrder1Activity::class.java, order)
        // The state read back is 20 and the cancel fee stays zero.
        assertEquals(20, order.state)
        assertEquals(0.0, order.cancelMoney, 0.0)
    }

    @Test
    fun aCancelAfterTheDriverArrivedShowsItsFeeThenIsPaidByBalance() {
        val user = loginAs(server, "13800000012")
        // accept, depart and arrive bring the order up to the driver's arrival, where cancelling
        // carries a fee.
        val order = server.orderOf(user, "od", "accept", "depart", "arrive")
        // The hook waits for the fee text before the reason is sent, so the screen must have
        // loaded the fee from the server.
        cancelOn(RCCancelOrder2Activity::class.java, order) { act ->
            waitUntil("the fee") { act.findViewById<TextView>(R.id.tv_fee).text.contains("¥10.0") }
        }
        // After a cancel that carries a fee the state is 15, moving to 20 only once the fee is
        // paid below.
        assertEquals(15, order.state)
        // The wallet gets a pay password hash and a 50 top-up, enough to cover the 10 fee.
        user.wallet.payPwd = md5("123456")
        user.wallet.book(TYPE_TOP_UP, 50.0, "充值")
        // pay returns the server's code for a balance payment of 10 sent with the md5 of the given
        // password.
        val pay = { pwd: String -> server.ask(user, "od/userOrder/payOrderBalance", "orderNo" to order.orderNo, "payMoney" to 10.0, "payPwd" to md5(pwd))["code"].asInt }
        // A wrong password gives code 2 and leaves the state at 15.
        assertEquals(2, pay("654321"))
        assertEquals(15, order.state)
        assertEquals(0, pay("123456"))
        assertEquals(20, order.state)
        // 50 topped up minus the 10 paid leaves 40.
        assertEquals(40.0, user.wallet.balance, 0.001)
    }

    @Test
    fun aComplaintAboutTheDriverReachesTheServer() {
        val order = server.orderOf(loginAs(server, "13800000013"), "ec", "accept", "depart", "arrive", "aboard", "start", "finish")
        sendReason(open(ComplaintActivity::class.java, "orderId" to order.id, "driverId" to order.driverId))
        // single() also checks that exactly one complaint was filed; its reason, detail and
        // driverId are compared together.
        assertEquals(listOf("绕路或多收费", "太慢", order.driverId), order.complaints.single().let { listOf(it["reason"], it["detail"], it["driverId"]) })
    }

    @Test
    fun theTaxiPriceDetailShowsTheServersFareParts() {
        val order = server.orderOf(loginAs(server, "13800000014"), "tc", "accept", "depart", "arrive", "aboard", "start", "finish")
        // The server's JSON for the order is parsed into the app's own Order model, so the screen
        // gets what the network would give it.
        val app = Gson().fromJson(server.json(order), com.privevex.user.models.Order::class.java)
        val act = Robolectric.buildActivity(TCOrderPriceDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TCOrderPriceDetailActivity::class.java).putExtra("data", app)).setup().get()
        // payMoney is shown with a trailing ".0" dropped, e.g. 25.0 appears as "25".
        assertEquals(order.payMoney.toString().removeSuffix(".0"), act.findViewById<TextView>(R.id.tv_order_money).text.toString())
        // 车费 is the metered fare: with no booking, red packet or coupon it is the whole total
        assertEquals(order.payMoney.toString().removeSuffix(".0"), act.findViewById<TextView>(R.id.tv_start_fee).text.toString())
    }

    @Test
    fun aBookingToPrepayStaysUnpaidUntilAlipayConfirmsIt() {
        // Setting prepayBookings on the server's ec data makes a booked order start unpaid, in
        // state 1.
        server.data["orders"].asJsonObject["ec"].asJsonObject.addProperty("prepayBookings", true)
        val order = server.orderOf(loginAs(server, "13800000015"), "ec", booking = true)
        assertEquals(1, order.state)
        // SafeCenterActivity serves only as a FragmentActivity host for the dialog.
        val host = open(SafeCenterActivity::class.java)
        val dialog = PayDialog().withArguments("money" to order.payMoney, "orderNo" to order.orderNo)
        dialog.show(host.supportFragmentManager, "pay")
        waitUntil("the dialog") { dialog.view != null }
        dialog.view!!.findViewById<TextView>(R.id.tv_alipay).performClick()
        dialog.view!!.findViewById<TextView>(R.id.tv_pay).performClick()
        // Choosing Alipay and paying ends with this cancel toast, and the order stays in state 1.
        waitUntil("the unpaid answer") { ShadowToast.getTextOfLatestToast() == "支付取消" }
        assertEquals(1, order.state)
        // Only the pay/confirm control call, answered "true", moves the order on to state 2.
        assertEquals("true", server.control("pay/confirm?orderNo=${order.orderNo}"))
        assertEquals(2, order.state)
    }

    @Test
    fun thePeopleCountWheelOffersOneToSixEachTimeItIsShown() {
        loginAs(server, "13800000016")
        val host = open(SafeCenterActivity::class.java)
        val dialog = SelectPeopleCountDialog()
        // The same dialog instance is shown twice, so the wheel must still hold six items after a
        // dismiss and a second show.
        repeat(2) {
            dialog.show(host.supportFragmentManager, "people")
            // executePendingTransactions makes the show take effect at once, so dialog.view is
            // non-null on the next line.
            host.supportFragmentManager.executePendingTransactions()
            assertEquals(6, dialog.view!!.findViewById<WheelView>(R.id.wheelView).adapter.itemsCount)
            dialog.dismiss()
            host.supportFragmentManager.executePendingTransactions()
        }
    }
}
