/*
 * Robolectric tests of the app's safety features, run against a StubServer that is started and
 * logged into before each test and stopped after it. The tests cover emergency contacts (adding,
 * editing, deleting, and refusing the user's own number), the trip safe-center screen with and
 * without an order, the alarm, route sharing, and the prompt shown when no contact exists. Each
 * test taps through the real screens, hands one screen's started intent to the next, and feeds
 * activity results back by hand. Results are checked on screen and also in the server's stored
 * user, orders and alarms.
 */
package com.privevex.user

import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.app.FragmentActivity
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.google.gson.JsonParser
import com.privevex.user.api.ApiUrls
import com.privevex.user.application.CApplication
import com.privevex.user.ui.replace_car.fragments.RCTripRecordActivity
import com.privevex.user.ui.taxi.TripSafeCenterActivity
import com.privevex.user.ui.user.*
import com.share.utils.ShareUtils
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_add_emergency_contact.*
import kotlinx.android.synthetic.main.activity_emergency_contact.*
import kotlinx.android.synthetic.main.activity_trip_safe_center.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.*

/** The phone's address book: one contact with a number as the phone formats it. */
class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    // Every query gets the same single row, whatever URI, projection or selection is passed. The
    // number carries a country prefix, spaces and hyphens, and the add screen must reduce "+86
    // 139-0013-9000" to the eleven digits 13900139000 (checked at 105).
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { addRow(arrayOf("妈妈", "+86 139-0013-9000")) }
    // The provider is read-only: inserts, deletes and updates change nothing and report null or 0.
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SafetyTest {
    private lateinit var server: StubServer
    private lateinit var user: User

    @Before
    fun setUp() {
        // startServer also writes the server's base URL into MMKV, so the app's own API client
        // sends its requests to this server.
        server = startServer()
        // The session is stored where the app reads it, so screens load this user's data.
        // ownNumberIsRefusedBeforeAnyRequest relies on this exact phone number.
        user = loginAs(server, "13800138000")
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Goes through the app's own ApiService, blocks for the first response, and returns only the
     * JSON "data" member.
     */
    private fun post(path: String, form: Map<String, String>) =
        JsonParser.parseString(ApiUrls.apiService.post(path, form).blockingFirst().string()).asJsonObject["data"]

    /** An order of [mode] that a driver has accepted. */
    private fun trip(mode: String): String {
        // serviceTypeId is the mode followed by "1", for example "od" gives "od1". The departure
        // point is the same one the driver is placed at below.
        val id = post("$mode/userOrder/comfirmCall", mapOf("serviceTypeId" to "${mode}1", "depLat" to "39.9", "depLon" to "116.4",
            "destLat" to "40", "destLon" to "116.5")).asJsonObject["orderId"].asString
        server.control("driver/place?mode=$mode&lat=39.9&lon=116.4&name=Wang")
        // The driver is placed before the accept call, so the order has a driver when the safe
        // center opens.
        server.control("driver/accept?orderId=$id")
        return id
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue. Tests that later return
        // a result to that intent take it with peekNextStartedActivity first.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // The screen is built from the same intent, so every extra the previous screen set reaches
        // it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * A null orderId means no order. The tests pass mode 0 with no order, 1 with a "tc" order and
     * 2 with an "od" order.
     */
    private fun safeCenter(orderId: String?, mode: Int) = Robolectric.buildActivity(TripSafeCenterActivity::class.java,
        Intent(CApplication.context, TripSafeCenterActivity::class.java).putExtra("", orderId).putExtra("mode", mode)).setup().get()

    private fun dialogView(act: FragmentActivity, tag: String): View {
        // Dialogs can appear only after an asynchronous step, so this polls until the tagged
        // fragment has a view. The lookup is repeated afterwards because the fragment can only be
        // found once it exists.
        waitUntil("dialog $tag") { act.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return act.supportFragmentManager.findFragmentByTag(tag)!!.view!!
    }

    /**
     * Requires both conditions: a screen that finishes without RESULT_OK does not count as a save.
     */
    private fun saved(act: Activity) = waitUntil("the save") { act.isFinishing && shadowOf(act).resultCode == Activity.RESULT_OK }

    @Test
    fun addedContactWithWindowAndDistanceIsListedAndStored() {
        val safe = Robolectric.buildActivity(SafeCenterActivity::class.java).setup().get()
        val state = { safe.findViewById<TextView>(R.id.tv_emergency_contact1).text.toString() }
        // Contacts load asynchronously, so the summary must first show its text for no contact
        // before the tap.
        waitUntil("no contact yet") { state() == "尚未添加" }
        safe.findViewById<View>(R.id.rl_emergency_contact).performClick()
        // This intent is kept so the list's result can be returned to the safe center at 124.
        val listIntent = shadowOf(safe).peekNextStartedActivity()
        val list = next(safe, EmergencyContactActivity::class.java)
        waitUntil("the empty list") { list.tv_empty.visibility == View.VISIBLE }
        list.tv_add.performClick()
        val addIntent = shadowOf(list).peekNextStartedActivity()
        val add = next(list, AddEmergencyContactActivity::class.java)
        // The provider has to be registered under the contacts authority before the picker result
        // is handled; otherwise the lookup would not reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        add.tv_choose_contact.performClick()
        // The system picker is never shown. Its result is given directly as a phone data URI, and
        // PhoneBook ignores the "1" id.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")))
        assertEquals("13900139000", add.et_phone.text.toString())
        add.sw_auto_share.isChecked = true
        add.tv_time1.performClick()
        val times = dialogView(add, "setd")
        listOf(R.id.np_start_hour to 22, R.id.np_start_minute to 30, R.id.np_end_hour to 6, R.id.np_end_minute to 0)
            .forEach { (id, v) -> times.findViewById<NumberPicker>(id).value = v }
        times.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("22:30-次日06:00", add.tv_time1.text.toString())
        add.tv_distance1.performClick()
        (dialogView(add, "sedd").findViewById<ViewGroup>(R.id.ll_items)).getChildAt(1).performClick()
        add.tv_sure.performClick()
        saved(add)

        // single() fails if the save stored no contact or more than one.
        val c = user.contacts.single()
        assertEquals(listOf("妈妈", "13900139000", "1", "20", "22:30", "06:00"),
            listOf(c.contactName, c.contactPhone, c.isShareOrder, c.vaildMile, c.validBeginTime, c.validEndTime))
        // The server's own check on the new contact also answers "1".
        assertEquals("1", post("od/userOrder/isAddEmergencyContact", mapOf("depLat" to "39.9")).asString)
        // The list is expected to refresh only once the add screen's result reaches it. The wait
        // that follows checks both the row and the hidden empty view.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null)
        waitUntil("the listed contact") { list.rv_contacts.adapter!!.itemCount == 1 && list.tv_empty.visibility == View.GONE }
        shadowOf(safe).receiveResult(listIntent, Activity.RESULT_OK, null)
        waitUntil("the settings' state") { state() == "已添加" }
    }

    @Test
    fun editingAndDeletingChangeTheStoredContact() {
        // The contact is seeded straight into the server's user. vaildMile "30.0" has to show as
        // "30公里" at 136, with the ".0" dropped.
        user.contacts.add(EmergencyContact("c1", user.id).apply { contactName = "爸爸"; contactPhone = "13900139001"; isShareOrder = "1"; vaildMile = "30.0"; validBeginTime = "08:00"; validEndTime = "18:00" })
        val list = Robolectric.buildActivity(EmergencyContactActivity::class.java).setup().get()
        waitUntil("the list") { list.rv_contacts.adapter!!.itemCount == 1 }
        list.rv_contacts.getChildAt(0).performClick()
        // Kept so the same contact can be opened again for deletion at 143.
        val intent = shadowOf(list).peekNextStartedActivity()
        val edit = next(list, AddEmergencyContactActivity::class.java)
        assertEquals(listOf("08:00-18:00", "30公里"), listOf(edit.tv_time1.text.toString(), edit.tv_distance1.text.toString()))
        edit.et_name.setText("父亲")
        edit.sw_auto_share.isChecked = false
        edit.tv_sure.performClick()
        saved(edit)
        // Turning sharing off also clears the rule: isShareOrder and vaildMile become "0" and the
        // start time becomes empty.
        assertEquals(listOf("父亲", "0", "0", ""), user.contacts.single().run { listOf(contactName, isShareOrder, vaildMile, validBeginTime) })

        val delete = Robolectric.buildActivity(AddEmergencyContactActivity::class.java, intent).setup().get()
        delete.rightTextView.performClick()
        // Deletion takes two steps: the title bar's right text, then the confirm button of the
        // "delete" dialog.
        dialogView(delete, "delete").findViewById<View>(R.id.tv_right).performClick()
        saved(delete)
        assertTrue(user.contacts.isEmpty())
    }

    @Test
    fun ownNumberIsRefusedBeforeAnyRequest() {
        // Without an intent, the screen opens in add mode with empty fields.
        val add = Robolectric.buildActivity(AddEmergencyContactActivity::class.java).setup().get()
        add.et_name.setText("我")
        add.et_phone.setText("13800138000")
        add.tv_sure.performClick()
        assertEquals("不可以添加自己的手机号", ShadowToast.getTextOfLatestToast())
        // The screen stays open and the server stores no contact, so the own number is refused on
        // the device.
        assertFalse(add.isFinishing)
        assertTrue(user.contacts.isEmpty())
    }

    @Test
    fun safeCenterWithoutAnOrderOffersContactsAndRecordingOnly() {
        val act = safeCenter(null, 0)
        // With no order, mode 0 hides route sharing and the alarm.
        assertEquals(listOf(View.GONE, View.GONE), listOf(act.cdShareRoute.visibility, act.cdAlarm.visibility))
        act.cdContact.performClick()
        next(act, EmergencyContactActivity::class.java)
        act.cdRecord.performClick()
        assertEquals("行程录音", next(act, RCTripRecordActivity::class.java).title)
    }

    @Test
    fun alarmReportsTheOrderAndPositionThenDials110() {
        val id = trip("od")
        // The position is set in CApplication before the screen is built; the alarm report has to
        // carry exactly these values (checked at 182).
        CApplication.lat = 39.91
        CApplication.lng = 116.41
        CApplication.currentLocation = "长安街"
        val act = safeCenter(id, 2)
        act.cdAlarm.performClick()
        // The dialler starts only after the asynchronous alarm request, so the test waits for it.
        waitUntil("the dialler") { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals("tel:110", shadowOf(act).nextStartedActivity.dataString)
        // single() also proves that one tap reports exactly one alarm.
        val a = server.alarms.single()
        assertEquals(listOf(id, user.id, "od", 39.91, 116.41, "长安街"), listOf(a.orderId, a.userId, a.mode, a.lat, a.lon, a.currentLocation))
    }

    @Test
    fun sharingHandsTheServersLinkToTheShareService() {
        // ShareUtils.SHARED is static and outlives tests, so it is emptied before the share is
        // awaited.
        ShareUtils.SHARED.clear()
        val id = trip("tc")
        val act = safeCenter(id, 1)
        act.cdShareRoute.performClick()
        dialogView(act, "").findViewById<View>(R.id.fl_wechat).performClick()
        waitUntil("the share") { ShareUtils.SHARED.isNotEmpty() }
        val shared = ShareUtils.SHARED.single()
        // The link is built from the server's port and the order's shareKey. The title must end
        // with the driver name placed in trip().
        assertEquals("http://127.0.0.1:${server.port}/h5/trip.html?key=${server.orders.getValue(id).shareKey}", shared.url)
        assertTrue(shared.title, shared.title.endsWith("司机为Wang"))
        // Sharing must also close the share dialog.
        waitUntil("the dialog closed") { act.supportFragmentManager.findFragmentByTag("") == null }
    }

    @Test
    fun emptyContactPromptLetsTheCallGoOnOnceAContactIsAdded() {
        val act = Robolectric.buildActivity(EmptyEmergencyContactActivity::class.java).setup().get()
        var calls = 0
        LocalBroadcastManager.getInstance(act).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { calls++ }
        }, IntentFilter("${act.packageName}.action.call_order"))
        act.findViewById<View>(R.id.tv_contact).performClick()
        // The add screen is not built. Its RESULT_OK is handed back directly, and that alone must
        // trigger exactly one broadcast and close the prompt.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK, null)
        waitUntil("the order call") { calls == 1 }
        assertTrue(act.isFinishing)
    }
}
