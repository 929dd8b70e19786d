/*
 * Runs whole orders on the home screen against the stub server. ready places a driver near the
 * pickup, logs a user in and opens MainActivity; placeOrder then calls a car and driverStep moves
 * the order on while the screen's title is checked. throughToEnded is the shared path from accept
 * to finish, checking the driver panel, the distance tip, the reset screen, the share dialog and
 * the server's final state. Other tests branch off that path for the share and support buttons,
 * remarks, detached panels, cancel fees and the emergency-contact prompt, most of them storing
 * privacyPolicies in MMKV first.
 */
package com.privevex.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.ui.MainActivity
import com.privevex.user.ui.replace_car.fragments.RCAddressFragment
import com.privevex.user.ui.replace_car.fragments.RCTripDriverInfoFragment
import com.privevex.user.ui.user.EmptyEmergencyContactActivity
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_main.*
import org.jetbrains.anko.support.v4.withArguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.EmergencyContact

@RunWith(RobolectricTestRunner::class)
class OrderTest : ServerTest() {
    /** The home screen of a logged-in user with an emergency contact (unless not [contact]) and a driver near the pickup. */
    private fun ready(phone: String, contact: Boolean = true, mode: String = "od"): MainActivity {
        // The driver sits 0.004 degrees of latitude north of the pickup; its name is already
        // URL-encoded for the query.
        server.control("driver/place?mode=$mode&name=%E7%8E%8B&vehicleNo=A12345&lat=${PICKUP_LAT + 0.004}&lon=$PICKUP_LON")
        val user = loginAs(server, phone)
        // The contact is added straight to the server's user, so the call is expected to go ahead
        // without the emergency-contact prompt.
        if (contact) user.contacts.add(EmergencyContact("c1", user.id).apply { contactName = "李四" })
        return home(server, null)
    }

    private fun throughToEnded(act: MainActivity, id: String) {
        // Each driverStep names the control step and the title the screen should show after it;
        // accept and depart expect the same title.
        driverStep(server, act, "accept", id, "等待接驾")
        // Waits for the driver panel to show the name built from the driver placed in ready.
        waitOnMap("the driver") { (act.panel as? RCTripDriverInfoFragment)?.view?.findViewById<TextView>(R.id.tv_name)?.text == "王师傅" }
        driverStep(server, act, "depart", id, "等待接驾")
        driverStep(server, act, "arrive", id, "等待上车")
        driverStep(server, act, "aboard", id, "已上车")
        driverStep(server, act, "start", id, "行程中")
        // Moving the driver to these coordinates is expected to make the tip read 0.0 km left to
        // the destination.
        server.control("driver/move?orderId=$id&lat=39.908722&lon=116.459004")
        waitOnMap("the route left") { act.main.tv_home_tip.text.startsWith("距离目的地还有0.0公里") }
        server.control("driver/finish?orderId=$id")
        // After finish the screen leaves back mode and the title returns to the city name.
        waitOnMap("the end") { !act.main.isBackMode && act.main.tv_title.text == "北京市" }
        // the finished trip's share dialog, opened after the screen reset, names the order
        waitOnMap("the share dialog") { act.main.childFragmentManager.findFragmentByTag("std") != null }
        // The share dialog, tagged std, must carry the order's id as its argument.
        assertEquals(id, act.main.childFragmentManager.findFragmentByTag("std")!!.arguments!!.getString("id"))
        assertEquals(8, server.orders.getValue(id).state)
        // The server must end the order in state 8 with more than 5000 meters counted.
        assertTrue(server.orders.getValue(id).addUpMeter > 5000)
    }

    @Test
    fun designatedDriverOrderGoesThroughTheDriversStepsToEnded() {
        val act = ready("13800000021")
        val id = placeOrder(server, act)
        // This test never stored privacyPolicies, yet it is true once the order is placed.
        assertTrue(MMKV.defaultMMKV().decodeBool("privacyPolicies", false))
        // An od order is recorded with serviceTypeId od1.
        assertEquals("od1", server.orders.getValue(id).serviceTypeId)
        throughToEnded(act, id)
        // After the end the bottom panel is the address panel again.
        assertTrue(act.panel is RCAddressFragment)
        // the reset map shows the user's position again at the next fix
        act.main.tv_my_location.performClick()
        // Passes once a map marker uses the my-location icon.
        waitOnMap("my location") { act.main.mMapView.map.mapScreenMarkers.any { it.icon.resourceId == R.mipmap.ic_my_loaction_marker } }
    }

    /** The express car or taxi [tab] chosen on the home screen, an order of that [mode] goes to its end. */
    private fun switchedOrder(phone: String, mode: String, tab: (MainActivity) -> View) {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready(phone, mode = mode)
        // The tab click must swap the address panel for the chosen mode's panel showing the start
        // address.
        tab(act).performClick()
        waitOnMap("the $mode pickup") { act.panel !is RCAddressFragment && act.panelText(R.id.tv_start_address) == "天安门广场" }
        throughToEnded(act, placeOrder(server, act))
        // The last order's number begins with the mode in either case, e.g. an ec order's number
        // starts with "EC" or "ec".
        assertEquals(mode, server.orders.values.last().orderNo.take(2).lowercase())
    }

    @Test
    fun expressOrderGoesThroughTheDriversStepsToEnded() = switchedOrder("13800000022", "ec") { it.main.tvECar }

    @Test
    fun taxiOrderGoesThroughTheDriversStepsToEnded() = switchedOrder("13800000023", "tc") { it.main.tvTaxi }

    @Test
    fun theSupportAndSafetyButtonsDuringATripDialTheServersNumberAndNameTheOrder() {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready("13800000026")
        val id = placeOrder(server, act)
        driverStep(server, act, "accept", id, "等待接驾")
        act.main.tv_trip_share.performClick()
        // The trip share button starts an activity that carries the order id.
        assertEquals(id, shadowOf(act).nextStartedActivity.getStringExtra("id"))
        waitOnMap("the driver panel") { act.panel?.view?.findViewById<View>(R.id.tv_support) != null }
        act.panel!!.view!!.findViewById<View>(R.id.tv_support).performClick()
        // The support button dials tel:4000000000 from the driver panel.
        assertEquals("tel:4000000000", shadowOf(act).nextStartedActivity.dataString)
    }

    @Test
    fun aRemarkLeftOnTheConfirmPanelIsShownAndSentWithTheOrder() {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready("13800000027")
        callToDestination(act) {
            act.panel!!.view!!.findViewById<View>(R.id.fl_mark).performClick()
            // The remark screen's result is fed back by hand with a remark extra, which the panel
            // must then show.
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("remark", "带伞"))
            assertEquals("带伞", act.panelText(R.id.tv_remark_info))
        }
        waitOnMap("the order") { act.main.tv_title.text == "等待应答" }
        // The one order on the server carries the remark as its mark.
        assertEquals("带伞", server.orders.values.single().mark)
    }

    /** The trip panels with their views gone (detached, as on a back stack) while they live on still follow the order. */
    @Test
    fun tripPanelsWithoutTheirViewsStillFollowTheOrder() {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready("13800000028")
        val id = placeOrder(server, act)
        val tip = { act.main.tv_home_tip.text.toString() }
        // Waits for the waiting tip and for 3.5 seconds past homeStarted, so the wait counter has
        // already ticked.
        waitOnMap("the wait counted") { tip().startsWith("正为您寻找代驾") && System.currentTimeMillis() > homeStarted + 3500 }
        val waiting = act.panel!!
        // Detaching drops the panel's view while the fragment stays in the manager.
        act.main.childFragmentManager.beginTransaction().detach(waiting).commitNow()
        // The tip is frozen at this text; a destination change from the driver side must still
        // make it count again with the panel detached.
        val stopped = tip()
        server.control("driver/change?orderId=$id&destAddress=%E8%A5%BF%E5%8D%95&destLat=39.91&destLon=116.37")
        waitOnMap("the wait counted again") { tip() != stopped && tip().startsWith("正为您寻找代驾") }
        // With the waiting panel removed, accept must make the home screen place a new driver
        // panel.
        act.main.childFragmentManager.beginTransaction().remove(waiting).commitNow()
        driverStep(server, act, "accept", id, "等待接驾")
        waitOnMap("the driver") { (act.panel as? RCTripDriverInfoFragment)?.view?.findViewById<TextView>(R.id.tv_name)?.text == "王师傅" }
        // The driver panel is detached too; depart is sent without a title check, and arrive must
        // still reach its title.
        act.main.childFragmentManager.beginTransaction().detach(act.panel!!).commitNow()
        server.control("driver/depart?orderId=$id")
        driverStep(server, act, "arrive", id, "等待上车")
    }

    /** The driver panel, placed as the home screen places it, while the order still waits for a driver. */
    @Test
    fun theDriverPanelCountsTheWaitForADriver() {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready("13800000029")
        // The panel is built by hand with the order id and userVisibleHint true, then put into
        // fl_bottom under the tag bottom, as the home screen places it.
        val panel = RCTripDriverInfoFragment().withArguments("id" to placeOrder(server, act)).apply { userVisibleHint = true }
        act.main.childFragmentManager.beginTransaction().replace(R.id.fl_bottom, panel, "bottom").commitNow()
        // A tv_time ending in "s" shows that seconds are being counted.
        waitOnMap("the wait counted") { act.panelText(R.id.tv_time)?.endsWith("s") == true }
    }

    private fun confirmCancel(act: MainActivity): String {
        // The confirm dialog is looked up under the tag cancel; its text is returned for the
        // caller to check.
        val dialog = act.main.childFragmentManager.findFragmentByTag("cancel") as ConfirmDialog
        val msg = dialog.view!!.findViewById<TextView>(R.id.tv_content).text.toString()
        // The right button confirms, and the wait ends when the screen leaves back mode.
        dialog.view!!.findViewById<View>(R.id.tv_right).performClick()
        waitOnMap("back home") { !act.main.isBackMode }
        return msg
    }

    @Test
    fun cancelBeforeAcceptanceIsFreeAndAfterArrivalCostsTheFee() {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready("13800000024")
        val first = placeOrder(server, act)
        // Before acceptance the waiting panel's tv_cancel starts the cancel.
        act.panel!!.view!!.findViewById<View>(R.id.tv_cancel).performClick()
        waitOnMap("the fee") { act.main.childFragmentManager.findFragmentByTag("cancel") != null }
        // No fee is named, and the server ends the first order in state 20 with a zero fee.
        assertEquals("确定取消订单吗？", confirmCancel(act))
        assertEquals(20, server.orders.getValue(first).state)
        assertEquals(0.0, server.orders.getValue(first).cancelMoney, 0.0)

        val second = placeOrder(server, act)
        driverStep(server, act, "accept", second, "等待接驾")
        driverStep(server, act, "depart", second, "等待接驾")
        driverStep(server, act, "arrive", second, "等待上车")
        // After arrival the driver panel's tv_cancelRouter starts the cancel, and the message must
        // name the 10 fee.
        act.panel!!.view!!.findViewById<View>(R.id.tv_cancelRouter).performClick()
        waitOnMap("the fee") { act.main.childFragmentManager.findFragmentByTag("cancel") != null }
        assertEquals("当前取消订单需要收取¥10违约金，确定取消吗？", confirmCancel(act))
        assertEquals(15, server.orders.getValue(second).state)
        // The second order ends in state 15 with 10 charged, unlike the free first cancel.
        assertEquals(10.0, server.orders.getValue(second).cancelMoney, 0.0)
    }

    @Test
    fun userWithoutEmergencyContactIsPromptedAndStillCallPlacesTheOrder() {
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val act = ready("13800000025", contact = false)
        // The call is made without a block, so nothing is done on the confirm panel.
        callToDestination(act)
        // the latest start (the address picker's stays listed too)
        waitOnMap("the prompt") { shadowOf(act).peekNextStartedActivity()?.component?.className == EmptyEmergencyContactActivity::class.java.name }
        // nextStartedActivity takes the prompt that peek left queued.
        val prompt = shadowOf(act).nextStartedActivity
        // No order exists until the user picks the still-call option.
        assertTrue(server.orders.isEmpty())
        val screen = Robolectric.buildActivity(EmptyEmergencyContactActivity::class.java, prompt).setup().get()
        screen.findViewById<View>(R.id.tv_still_call).performClick()
        waitOnMap("the order") { act.main.tv_title.text == "等待应答" }
        // After still call, exactly one order exists, in state 2.
        assertEquals(2, server.orders.values.single().state)
    }
}
