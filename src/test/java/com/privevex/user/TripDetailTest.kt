/*
 * Robolectric tests of the order detail screens for express car ("ec"), taxi ("tc") and designated
 * driver ("od") orders, each against its own server from ServerTest. Orders are made on the server
 * and stepped through their states, then opened in one of two ways: as the trip lists open them
 * (the server's JSON parsed into the app's Order model under "data"), or through My trips from the
 * home drawer. The tests cover paying by balance or Alipay, a wrong pay password, topping up,
 * rating, complaints, cancelled and night trips, the driver panels and the panel for an order
 * under way. Checks read both the screen's fragments and the server's order and wallet.
 */
package com.privevex.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.GravityCompat
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import cn.kt.baselib.fragment.RecyclerFragment
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.privevex.user.ui.express_car.OrderDetailActivity
import com.privevex.user.ui.replace_car.RCOrderDetailActivity
import com.privevex.user.ui.replace_car.fragments.RCTripBottomFragment
import com.privevex.user.ui.express_car.address.TripBottomFragment as ECTripBottomFragment
import com.privevex.user.ui.express_car.address.TripDriverInfoFragment as ECTripDriverInfoFragment
import com.privevex.user.ui.taxi.trip.TripDriverInfoFragment as TCTripDriverInfoFragment
import com.privevex.user.ui.taxi.fragments.TCTripBottomFragment
import com.privevex.user.ui.taxi.TaxiOrderDetailActivity
import com.privevex.user.ui.user.MyTripsActivity
import com.privevex.user.ui.user.SafeCenterActivity
import com.privevex.user.ui.user.ValidPhoneActivity
import com.privevex.user.ui.user.coupon.TaxiTripListFragment
import com.privevex.user.ui.user.coupon.TripListFragment
import com.privevex.user.utils.PayUtil
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stub.server.Order
import stub.server.TYPE_TOP_UP
import stub.server.json
import stub.server.md5
import stub.server.wallet

/** An order's detail screen in each mode, opened as the trip lists open it (the server's order as "data"). */
@RunWith(RobolectricTestRunner::class)
class TripDetailTest : ServerTest() {

    /**
     * The order goes through the server's JSON and Gson into the app's model, so the screen
     * receives what the server would send.
     */
    private fun <A : Activity> detail(screen: Class<A>, o: Order): A = Robolectric.buildActivity(screen,
        Intent(RuntimeEnvironment.getApplication(), screen).putExtra("data", Gson().fromJson(server.json(o), com.privevex.user.models.Order::class.java)))
        .setup().get()

    /**
     * Each detail screen puts its body in a fragment tagged "content"; the !! fails the test if
     * there is none.
     */
    private val Activity.content: Fragment get() = (this as FragmentActivity).supportFragmentManager.findFragmentByTag("content")!!

    /** A sum as the screens show it: 39.0 as 39, 10.4 as 10.4. */
    private fun money(d: Double) = d.toString().removeSuffix(".0")

    private fun Fragment.text(id: Int) = view!!.findViewById<TextView>(id).text.toString()
    private fun Fragment.click(id: Int) = view!!.findViewById<View>(id).performClick()

    /** An ended order of [mode] for a user with 100 in the balance and pay password 123456. */
    private fun ended(phone: String, mode: String): Order {
        // loginAs reuses an existing user with this phone, so each test uses its own number to
        // keep orders apart.
        val user = loginAs(server, phone)
        user.wallet.payPwd = md5("123456")
        user.wallet.book(TYPE_TOP_UP, 100.0, "充值")
        // The order is stepped through every state up to "finish", so it ends unpaid.
        return server.orderOf(user, mode, "accept", "depart", "arrive", "aboard", "start", "finish")
    }

    private fun typePayPassword(f: Fragment, pwd: String) {
        // The pay password box is a child fragment tagged "ppd" of the detail fragment, not of the
        // activity.
        waitOnMap("the pay password box") { f.childFragmentManager.findFragmentByTag("ppd")?.view != null }
        // The test only sets the text; the payment is expected to follow from it without another
        // tap.
        f.childFragmentManager.findFragmentByTag("ppd")!!.view!!.findViewById<TextView>(R.id.et_pwd).text = pwd
    }

    /** Gives [stars] and a text on the rating form, sends it and checks the server and the read-only rating shown after. */
    private fun rate(f: Fragment, order: Order, score: Int, stars: Float) {
        f.view!!.findViewById<RatingBar>(score).rating = stars
        submitRating(f, order, score, stars)
    }

    /**
     * It waits for both sides: the server's order has isEvaluate 1, and the fragment shows the
     * sent text as read-only.
     */
    private fun submitRating(f: Fragment, order: Order, score: Int, stars: Float) {
        f.view!!.findViewById<TextView>(R.id.et_content).text = "准时"
        f.click(R.id.tv_submit)
        waitOnMap("the rating") { order.isEvaluate == 1 && f.view?.findViewById<TextView>(R.id.tv_content)?.text == "准时" }
        // The server stores the score as a Double, so 3f must arrive as 3.0.
        assertEquals(stars.toDouble(), order.userEvaluation!!["serviceScore"])
        assertTrue(f.view!!.findViewById<RatingBar>(score).isIndicator)
    }

    /** My trips from the home screen's drawer: taps the tab [page], then the newest trip on it; gives the detail screen it opens. */
    private fun fromMyTrips(page: Int, list: Class<out RecyclerFragment>): Activity {
        val home = home(server, null)
        home.main.tv_home_me.performClick()
        waitOnMap("the drawer") { home.drawer.isDrawerOpen(GravityCompat.START) }
        // The first drawer entry opens My trips, which is built from the intent the home screen
        // started.
        home.ll_menu.getChildAt(0).performClick()
        val trips = Robolectric.buildActivity(MyTripsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The tab views sit in the tab layout's first child. Their order is asserted, so page 0 is
        // designated driver, 1 express car and 2 taxi.
        val tabs = trips.findViewById<ViewGroup>(R.id.mTabLayout).getChildAt(0) as ViewGroup
        assertEquals(listOf("代驾", "快车", "出租车"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        tabs.getChildAt(page).performClick()
        // This waits for exactly one list fragment of the wanted class holding exactly one trip,
        // the order from ended().
        waitOnMap("the trip") { trips.supportFragmentManager.fragments.filterIsInstance(list).singleOrNull()?.recyclerLayout?.mRecyclerView?.adapter?.itemCount == 1 }
        trips.supportFragmentManager.fragments.filterIsInstance(list).single().recyclerLayout.mRecyclerView.item(0).performClick()
        waitOnMap("the detail") { shadowOf(trips).peekNextStartedActivityForResult()?.intent?.component?.className != MyTripsActivity::class.java.name }
        val detail = shadowOf(trips).nextStartedActivityForResult.intent
        // The screen class depends on the tab, so it is taken by name from the started intent.
        return Robolectric.buildActivity(Class.forName(detail.component!!.className).asSubclass(Activity::class.java), detail).setup().get()
    }

    /** Express car and taxi, from My trips: the fare, the balance chosen as it covers it, paid with the pay password, then rated by tapping stars and a tag. */
    private fun payByBalanceAndRate(phone: String, mode: String, page: Int, list: Class<out RecyclerFragment>, screen: Class<out Activity>) {
        val order = ended(phone, mode)
        val act = fromMyTrips(page, list)
        assertEquals(screen, act.javaClass)
        val f = act.content
        // With 100 in the balance, the screen is expected to choose balance payment on its own.
        waitOnMap("the balance chosen") { f.view!!.findViewById<View>(R.id.tv_balance_pay).isSelected }
        assertEquals(money(order.payMoney), f.text(R.id.tv_price))
        f.click(R.id.tv_price_detail)
        val prices = shadowOf(f.activity).nextStartedActivity
        // The price breakdown is built from the intent the price-detail tap started, whatever
        // screen it names.
        val breakdown = Robolectric.buildActivity(Class.forName(prices.component!!.className).asSubclass(Activity::class.java), prices).setup().get()
        assertTrue(breakdown.findViewById<TextView>(R.id.tv_order_money).text.startsWith(money(order.payMoney)))
        f.click(R.id.tv_pay)
        typePayPassword(f, "123456")
        // State 9 and the text inviting an anonymous rating mark the paid order.
        waitOnMap("the payment") { order.state == 9 && f.text(R.id.tv_state) == "匿名评价司机" }
        // The wallet must lose exactly the fare. For example, a 39.0 fare leaves 61.0, within
        // 0.001.
        assertEquals(100.0 - order.payMoney, order.user.wallet.balance, 0.001)
        val stars = f.view!!.findViewById<RatingBar>(R.id.rb_score)
        assertTrue(stars.isShown && f.view!!.findViewById<View>(R.id.tv_submit).isShown)
        // Measuring and laying out gives the bar a real width; without it, width is 0 and the
        // touch coordinates would all be 0.
        stars.measure(0, 0)
        stars.layout(0, 0, stars.measuredWidth, stars.measuredHeight)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) // a tap on the fourth star
            stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, stars.width * 0.75f, stars.height / 2f, 0))
        // Tapping stars shows the tag section below them.
        assertEquals(View.VISIBLE, f.view!!.findViewById<View>(R.id.ll_evaluate).visibility)
        f.view!!.findViewById<RecyclerView>(R.id.mRecyclerView).item(2).performClick()
        // The tap has already set 4 stars, so only the text and submit remain.
        submitRating(f, order, R.id.rb_score, 4f)
        // The third tag (index 2) is the one the server must record as the template text.
        assertEquals("驾驶平稳", order.userEvaluation!!["templateContent"])
    }

    @Test
    fun anEndedExpressOrderIsPaidByBalanceAndRated() = payByBalanceAndRate("13800000041", "ec", 1, TripListFragment::class.java, OrderDetailActivity::class.java)

    @Test
    fun anEndedTaxiOrderIsPaidByBalanceAndRated() = payByBalanceAndRate("13800000042", "tc", 2, TaxiTripListFragment::class.java, TaxiOrderDetailActivity::class.java)

    @Test
    fun anEndedDesignatedDriverOrderIsPaidByAlipayAndRated() {
        val order = ended("13800000043", "od")
        PayUtil.payListeners.clear() // the pay screens of earlier tests, never destroyed, are no longer shown
        val act = detail(RCOrderDetailActivity::class.java, order)
        val f = act.content
        assertEquals(money(order.payMoney), f.text(R.id.tv_total_money))
        // Alipay is chosen before paying. PayTask first reports a cancelled payment, so the order
        // stays unpaid in state 8.
        f.click(R.id.tv_alipay)
        f.click(R.id.tv_pay)
        waitUntil("the cancelled payment") { ShadowToast.getTextOfLatestToast() == "支付取消" }
        assertEquals(8, order.state)
        // With setPaid(true), the next attempt succeeds; the server must then confirm the payment
        // for this orderNo.
        PayTask.setPaid(true)
        f.click(R.id.tv_pay)
        waitUntil("the payment") { ShadowToast.getTextOfLatestToast() == "支付成功" && f.view!!.findViewById<View>(R.id.ll_evaluate).visibility == View.VISIBLE }
        assertEquals("true", server.control("pay/confirm?orderNo=${order.orderNo}"))
        rate(f, order, R.id.rb_evaluate_score, 3f)
        // After the rating, this screen closes itself.
        waitUntil("the screen closed") { act.isFinishing }
    }

    /**
     * PayTask's paid flag outlives a test, so every test ends with Alipay cancelling again.
     */
    @After
    fun alipayUnpaid() = PayTask.setPaid(false)

    @Test
    fun aComplaintFromAnEndedDesignatedDriverOrderNamesTheOrderAndItsDriver() {
        val order = ended("13800000048", "od")
        val act = detail(RCOrderDetailActivity::class.java, order)
        act.rightView.performClick()
        // The complaint screen is started for a result; its intent must carry this order's id and
        // driver id.
        val complaint = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(listOf(order.id, order.driverId), listOf(complaint.getStringExtra("orderId"), complaint.getStringExtra("driverId")))
    }

    @Test
    fun aRatedNightDesignatedDriverTripShowsItsNightFeeAndNoPayBar() {
        // Night hours 0 to 24 cover the whole day, so the trip is charged a night fee (checked at
        // 516).
        server.data["orders"].asJsonObject.add("nightHours", JsonParser.parseString("[0, 24]"))
        val user = loginAs(server, "13800000047")
        // The order stops at "start"; the driver is moved and the trip finished through control
        // calls instead.
        val order = server.orderOf(user, "od", "accept", "depart", "arrive", "aboard", "start")
        server.control("driver/move?orderId=${order.id}&lat=39.91&lon=116.37")
        server.control("driver/finish?orderId=${order.id}")
        user.wallet.payPwd = md5("1")
        user.wallet.book(TYPE_TOP_UP, 100.0, "充值")
        // Payment and rating go to the server as this user, so the screen opens on a paid, rated
        // order.
        server.ask(user, "od/userOrder/payOrderBalance", "orderNo" to order.orderNo, "payPwd" to md5("1"))
        server.ask(user, "evaluationComplaint/evaluation", "orderId" to order.id, "serviceScore" to 5)
        val f = detail(RCOrderDetailActivity::class.java, order).content
        assertEquals(View.GONE, f.view!!.findViewById<View>(R.id.ll_pay).visibility)
        assertTrue(order.fare!!.orderNightKmFee > 0)
        // The fee is shown with two decimals and the yuan sign.
        assertEquals("%.2f元".format(order.fare!!.orderNightKmFee), f.text(R.id.tv_nightKmFe))
    }

    @Test
    fun aWrongPayPasswordOffersRetryAndForgotPassword() {
        val order = ended("13800000044", "ec")
        val f = detail(OrderDetailActivity::class.java, order).content
        waitUntil("the balance chosen") { f.view!!.findViewById<View>(R.id.tv_balance_pay).isSelected }
        f.click(R.id.tv_pay)
        // The password set in ended() is 123456, so this one is wrong.
        typePayPassword(f, "654321")
        // The retry dialog is a child fragment tagged "cd". The order must stay unpaid in state 8.
        waitUntil("the retry dialog") { f.childFragmentManager.findFragmentByTag("cd")?.view != null }
        val dialog = f.childFragmentManager.findFragmentByTag("cd")!!.view!!
        assertEquals("交易密码错误，请重试", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals(8, order.state)
        // The dialog's right button leads to the phone check, as a way to reset a forgotten
        // password.
        dialog.findViewById<View>(R.id.tv_right).performClick()
        assertEquals(ValidPhoneActivity::class.java.name, shadowOf(f.activity).nextStartedActivity.component!!.className)
    }

    /** Express car and taxi: a balance too low for the fare, topped up from the screen's recharge link; back on it, the balance covers the fare. */
    @Test
    fun aTopUpFromTheUnpaidTripLetsTheBalancePay() {
        for ((mode, screen) in listOf("ec" to OrderDetailActivity::class.java, "tc" to TaxiOrderDetailActivity::class.java)) {
            // Each mode gets a fresh user with no balance, so the screen first shows the
            // low-balance notice.
            val user = loginAs(server, if (mode == "ec") "13800000048" else "13800000049")
            val f = detail(screen, server.orderOf(user, mode, "accept", "depart", "arrive", "aboard", "start", "finish")).content
            waitUntil("the low balance") { f.view!!.findViewById<View>(R.id.tv_balance_low).visibility == View.VISIBLE }
            f.click(R.id.tv_charge_balance)
            // The top-up is booked on the server; handing RESULT_OK to the recharge intent makes
            // the screen reload and choose the balance.
            user.wallet.book(TYPE_TOP_UP, 100.0, "充值")
            shadowOf(f.activity).receiveResult(shadowOf(f.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            waitUntil("the $mode balance chosen") { f.view!!.findViewById<View>(R.id.tv_balance_pay).isSelected }
        }
    }

    /** The express and taxi driver panels: given an order with its driver, or told that a driver took a waiting one, they show the driver. */
    @Test
    fun theDriverPanelsShowTheDriver() {
        // This activity only hosts the panels.
        val host = Robolectric.buildActivity(SafeCenterActivity::class.java).setup().get()
        fun <F : Fragment> panel(f: F, o: Order): F = f.apply {
            arguments = Bundle().apply { putSerializable("data", Gson().fromJson(server.json(o), com.privevex.user.models.Order::class.java)) }
            // The panel is marked visible before it is added; commitNow adds it at once, so its
            // view exists on return.
            userVisibleHint = true
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, this).commitNow()
        }
        // The express order is already accepted, so the panel shows the driver's name and plate
        // joined with a dot.
        val ec = panel(ECTripDriverInfoFragment(), server.orderOf(loginAs(server, "13800000050"), "ec", "accept"))
        waitUntil("the express driver") { ec.text(R.id.tv_name) == "Wang·A12345" }
        val waiting = server.orderOf(loginAs(server, "13800000051"), "tc")
        val tc = panel(TCTripDriverInfoFragment(), waiting)
        server.control("driver/accept?orderId=${waiting.id}")
        // The taxi order was waiting when the panel opened. After the server accepts it, the panel
        // is told directly, and it shows name and plate with no dot.
        tc.onDriverResponse(waiting.id)
        waitUntil("the taxi driver") { tc.text(R.id.tv_name) == "WangA12345" }
    }

    @Test
    fun aCancelledOrderShowsItsFeeAndReason() {
        val user = loginAs(server, "13800000045")
        val order = server.orderOf(user, "tc", "accept", "depart", "arrive")
        // The user cancels after the driver arrived. The cancel fee is paid from a 50 balance,
        // leaving the order in state 20.
        server.ask(user, "tc/userOrder/cancelOrder", "orderId" to order.id, "reason" to "行程有变", "reasonMark" to "改天")
        user.wallet.payPwd = md5("1")
        user.wallet.book(TYPE_TOP_UP, 50.0, "充值")
        server.ask(user, "tc/userOrder/payOrderBalance", "orderNo" to order.orderNo, "payPwd" to md5("1"))
        assertEquals(20, order.state)
        val f = detail(TaxiOrderDetailActivity::class.java, order).content
        // The screen must name the user as the canceller and show the fee, the reason and its
        // note.
        assertEquals(listOf("用户取消", "¥" + money(order.cancelMoney), "行程有变", "改天"), listOf(R.id.tv_cancel_by, R.id.tv_cost, R.id.tv_reason, R.id.tv_detail).map { f.text(it) })
    }

    @Test
    fun anOrderUnderWayShowsTheTripMapWithItsModesPanel() {
        val user = loginAs(server, "13800000046")
        ShadowChoreographer.setPaused(true) // the trip panels animate for ever
        for ((mode, screen, panel) in listOf(Triple("ec", OrderDetailActivity::class.java, ECTripBottomFragment::class.java),
                Triple("tc", TaxiOrderDetailActivity::class.java, TCTripBottomFragment::class.java),
                Triple("od", RCOrderDetailActivity::class.java, RCTripBottomFragment::class.java))) {
            // Each order is only accepted, so it is under way and the screen shows the trip map
            // with the mode's panel.
            val order = server.orderOf(user, mode, "accept")
            val f = detail(screen, order).content
            // The panel of the matching mode must be the detail fragment's only child.
            waitOnMap("the $mode trip panel") { f.childFragmentManager.fragments.singleOrNull()?.javaClass == panel }
            // The driver cancels each order before the same user gets the next mode's order.
            server.control("driver/cancel?orderId=${order.id}")
        }
    }
}
