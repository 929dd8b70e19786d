/*
 * Exercises the home screen, whose map animates without end, so every wait here goes through
 * waitOnMap, which moves the main looper's clock on in steps instead of idling it. prepareHome
 * must run before MainActivity is built. It logs in, points the socket at the stub server, fixes
 * the location at the pickup, grants location permission, and starts timing the socket connection
 * in homeStarted. The top-level helpers are shared with other tests: main, panel and panelText
 * reach into the home fragment and its bottom panel, callToDestination and placeOrder walk an
 * order up to the waiting state, and driverStep plays the driver's side once the socket is bound.
 */
package com.privevex.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.State
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.LatLng
import com.privevex.user.fragments.MainFragment
import com.privevex.user.ui.MainActivity
import com.privevex.user.ui.user.*
import com.privevex.user.utils.MyAutoLinkStyleTextView
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_main.*
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stub.server.StubServer
import java.time.Duration

/** The pickup the home screen locates: 天安门广场 in places.json. */
const val PICKUP_LAT = 39.903182
const val PICKUP_LON = 116.397755

/**
 * [waitUntil] for the home screen, which animates for ever (the search panel breathes): frames run
 * only as the main looper's clock moves on (see [prepareHome]), 50 ms at a time.
 */
fun waitOnMap(what: String, done: () -> Boolean) {
    // The deadline is in real time, 10 seconds, whatever the simulated clock does.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Each round moves the looper clock on by 50 ms, letting queued frames and delayed work
        // run, then checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        // A short real sleep gives threads off the main looper, such as network replies, time to
        // post their results.
        Thread.sleep(20)
    }
    // fail throws, so reaching here means done never held within the 10 seconds.
    fail("timed out waiting for $what")
}

/** When the home screen's socket connected: the server binds it to the user at the first heartbeat, 3 s on. */
var homeStarted = 0L

/** Before the home screen starts: logged in as [phone] unless null, located at the pickup, its socket on [server]. */
fun prepareHome(server: StubServer, phone: String?) {
    phone?.let { loginAs(server, it) }
    // Stored before the activity starts, so the socket client finds the stub server's port.
    MMKV.defaultMMKV().encode("socketPort", server.socketPort)
    AMapLocationClient.setMockLocation(PICKUP_LAT, PICKUP_LON, "北京市", "010", "110100", "东长安街")
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Half of Long.MAX_VALUE rather than the maximum, because driverStep adds 3500: Long.MAX_VALUE
    // + 3500 would overflow to a negative value and end its wait at once. Halved, the sum stays
    // far in the future until the connect listener stores the real time.
    homeStarted = Long.MAX_VALUE / 2
    // The listener is told of each state change; only CONNECTED records the time.
    NettyClient.getInstance().addConnectListener { if (it == State.CONNECTED) homeStarted = System.currentTimeMillis() }
    // Set before the activity is built, so its frames follow the clock from the first one.
    ShadowChoreographer.setPaused(true)
}

/** The home screen from the start (see [prepareHome]). */
fun home(server: StubServer, phone: String?): MainActivity {
    prepareHome(server, phone)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * The home fragment is found by its tag "main"; the cast throws if another fragment holds that
 * tag.
 */
val MainActivity.main get() = supportFragmentManager.findFragmentByTag("main") as MainFragment

/** The panel under the map (address, confirm or trip). */
val MainActivity.panel: Fragment? get() = main.childFragmentManager.findFragmentByTag("bottom")

/**
 * Null when there is no panel, no view yet, or no such TextView, so waits can compare it before
 * the panel exists.
 */
fun MainActivity.panelText(id: Int) = panel?.view?.findViewById<TextView>(id)?.text?.toString()

/** Picks the destination (国贸大厦) in the panel, waits for the price, does [beforeCall] and calls. */
fun callToDestination(act: MainActivity, beforeCall: () -> Unit = {}) {
    waitOnMap("the pickup") { act.panelText(R.id.tv_start_address) == "天安门广场" }
    // Tapping the destination field starts a picker for a result.
    act.panel!!.view!!.findViewById<View>(R.id.tv_end_address).performClick()
    val pick = shadowOf(act).nextStartedActivityForResult
    // The picker is never built; its result is fed back directly with the name, coordinates and
    // city id.
    shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("name", "国贸大厦")
        .putExtra("latLng", LatLng(39.908722, 116.459004)).putExtra("cityId", "110100"))
    // The wait treats a visible confirm button as the price having arrived.
    waitOnMap("the price") { act.panel?.view?.findViewById<View>(R.id.tv_confirm)?.visibility == View.VISIBLE }
    // beforeCall runs between the price and the call, for tests that must change state at that
    // point.
    beforeCall()
    act.panel!!.view!!.findViewById<View>(R.id.tv_confirm).performClick()
}

/** Calls from the home screen, accepting the privacy policy when it is asked; the order's id once its trip panel shows. */
fun placeOrder(server: StubServer, act: MainActivity): String {
    // Read before calling, because the policy dialog is expected only while this flag is not yet
    // true.
    val askPolicy = !MMKV.defaultMMKV().decodeBool("privacyPolicies", false)
    callToDestination(act)
    if (askPolicy) {
        // The policy dialog is a child fragment of the panel tagged "lpapp"; its view must exist
        // before tv_ok can be tapped.
        waitOnMap("the privacy policy") { act.panel!!.childFragmentManager.findFragmentByTag("lpapp")?.view != null }
        act.panel!!.childFragmentManager.findFragmentByTag("lpapp")!!.view!!.findViewById<View>(R.id.tv_ok).performClick()
    }
    // The order counts as placed when the title shows the waiting text and the confirm button has
    // left the panel.
    waitOnMap("the order") { act.main.tv_title.text == "等待应答" && act.panel?.view?.findViewById<View>(R.id.tv_confirm) == null }
    // Takes the last value in server.orders as the order just placed.
    return server.orders.values.last().id
}

/** A driver step through the control interface, once the socket is bound; waits for the home title it leads to. */
fun driverStep(server: StubServer, act: MainActivity, step: String, id: String, title: String) {
    // 3500 ms after connecting: the first heartbeat at 3 s plus 500 ms margin, so the server has
    // bound the socket before the driver acts.
    waitOnMap("the heartbeat") { System.currentTimeMillis() > homeStarted + 3500 }
    // The !! turns a null reply from the control interface into an immediate failure.
    server.control("driver/$step?orderId=$id")!!
    waitOnMap("$step on screen") { act.main.tv_title.text == title }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest : ServerTest() {
    @Test
    fun homeShowsTheLocatedPickupAndTheNearestDriversEta() {
        // Two drivers due north of the pickup: 0.00405° of latitude is about 450 m and 0.03° about
        // 3.3 km, so the first is the nearest.
        server.control("driver/place?mode=od&lat=${PICKUP_LAT + 0.00405}&lon=$PICKUP_LON")
        server.control("driver/place?mode=od&lat=${PICKUP_LAT + 0.03}&lon=$PICKUP_LON")
        val act = home(server, null)
        waitOnMap("the pickup") { act.panelText(R.id.tv_start_address) == "天安门广场" }
        // the nearest driver, 450 m away at 10 km/h
        waitOnMap("the ETA") { act.main.tv_content.text.isNotEmpty() }
        // 450 m at 10 km/h takes 2.7 minutes, shown as 3.
        assertEquals("大概3分钟  从这里出发", act.main.tv_content.text.toString())
        assertEquals("北京市", act.main.tv_title.text.toString())
    }

    @Test
    fun loggedOutUserIsSentToLoginFirst() {
        val act = home(server, null)
        act.main.tv_home_me.performClick()
        // Without a login, the me button starts LoginActivity and the drawer stays shut.
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertFalse(act.drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun drawerOpensEachOfItsScreensAndLogsOut() {
        val act = home(server, "13800000010")
        act.main.tv_home_me.performClick()
        waitOnMap("the drawer") { act.drawer.isDrawerOpen(GravityCompat.START) }
        // Taps each menu entry in order and records the class of the activity it starts, so the 15
        // expected classes below must follow the menu's order.
        val opened = (0 until act.ll_menu.childCount).map {
            act.ll_menu.getChildAt(it).performClick()
            shadowOf(act).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(MyTripsActivity::class, WithdrawActivity::class, MyCouponsActivity::class, InvoiceActivity::class, MessageCenterActivity::class, RecommendFriendsActivity::class,
            EmergencyContactActivity::class, MyUsualAddressActivity::class, SafeCenterActivity::class, EditUserInfoActivity::class,
            MyPhoneActivity::class, RealNameAuthenticationActivity::class, SafePhoneNumberActivity::class, BoundWeChatInfoActivity::class,
            FeedBackActivity::class).map { it.java.name }, opened)

        act.tv_logout.performClick()
        // Logout clears the stored user id, after which the me button again leads to login.
        assertTrue(MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty())
        act.main.tv_home_me.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun drawerHeaderShowsTheNicknameEditedFromTheDrawer() {
        prepareHome(server, "13800000011")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Before editing, the header shows the phone number.
        assertEquals("13800000011", home.get().tv_nick.text.toString())
        home.get().main.tv_home_me.performClick()
        // Menu entry 9 opens EditUserInfoActivity, the tenth class in the order checked by
        // drawerOpensEachOfItsScreensAndLogsOut.
        home.get().ll_menu.getChildAt(9).performClick()
        // Each screen is paused before the next opens, so the later resume calls act as returns to
        // it.
        home.pause()
        val profile = Robolectric.buildActivity(EditUserInfoActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        profile.get().findViewById<View>(R.id.et_nick).performClick()
        profile.pause()
        val nick = Robolectric.buildActivity(EditNickActivity::class.java, shadowOf(profile.get()).nextStartedActivity).setup().get()
        nick.findViewById<TextView>(R.id.et_content).text = "小明"
        nick.findViewById<View>(R.id.tv_next).performClick()
        waitOnMap("the save") { nick.isFinishing }
        profile.resume()
        // The profile screen is expected to show the new nickname once resumed.
        waitOnMap("the new nickname") { profile.get().userInfo?.nickName == "小明" }
        profile.pause()
        home.resume()
        // The header is read only after home resumes.
        assertEquals("小明", home.get().tv_nick.text.toString())
    }

    @Test
    fun sharedHelpersKeepEachViewsLinksAndSendNoParametersAsAnEmptyObject() {
        // The two views share the same text, and each is given a different phrase to link.
        val views = listOf("用户协议", "隐私政策").map { phrase ->
            MyAutoLinkStyleTextView(RuntimeEnvironment.getApplication()).apply { text = "用户协议和隐私政策"; setDefaultTextValue(phrase) }
        }
        views.forEach { it.highlightLinks() }
        val first = views[0].text as Spanned
        // Only the first view's own phrase, at offset 0, has a clickable span; highlighting the
        // second view left the first untouched.
        assertEquals(listOf(0), first.getSpans(0, first.length, ClickableSpan::class.java).map { first.getSpanStart(it) })

        // A null map still yields a body, written out as an empty JSON object.
        val body = Buffer().also { (null as Map<String, String>?).toRequestBody().writeTo(it) }
        assertEquals("{}", body.readUtf8())
    }
}
