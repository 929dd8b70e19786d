/*
 * Tests the city, address, time and taxi pickers in Robolectric, laying each screen's list out
 * fully and reading rows by the first non-empty text they show. locateIn grants fine location,
 * sets a mock AMap location and waits until CApplication.cityCode matches, so it must run before a
 * screen reads the current city. Picks come back through result, which waits for the activity to
 * finish with RESULT_OK and returns one extra; screens opened for a result are fed back by hand
 * with receiveResult. tearDown clears the mock location and stops the server.
 */
package com.privevex.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.LatLng
import com.privevex.user.application.CApplication
import com.privevex.user.models.Address
import com.privevex.user.models.CarInfo
import com.privevex.user.models.City
import com.privevex.user.ui.CityActivity
import com.privevex.user.ui.common.dialog.SelectTimeDialog
import com.privevex.user.ui.express_car.SelectAddressActivity
import com.privevex.user.ui.taxi.ChooseTaxiActivity
import com.privevex.user.ui.user.MyUsualAddressActivity
import com.privevex.user.ui.user.SetUsualAddressActivity
import com.privevex.user.utils.CityCache
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_choose_taxi.*
import kotlinx.android.synthetic.main.activity_city.*
import kotlinx.android.synthetic.main.activity_my_usual_address.*
import kotlinx.android.synthetic.main.activity_select_address.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer
import java.net.URLEncoder
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    private lateinit var server: StubServer
    /**
     * A getter that casts on each read, so it throws if the test application is not a
     * CApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as CApplication

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() {
        // Clearing the mock keeps one test's location out of the next.
        AMapLocationClient.clearMockLocation()
        server.stop()
    }

    private fun locateIn(lat: Double, lon: Double, city: String, cityCode: String) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AMapLocationClient.setMockLocation(lat, lon, city, cityCode, "", "")
        // cityCode is emptied first so the wait below cannot end on a value left from an earlier
        // location.
        CApplication.cityCode = ""
        app.startLocation2()
        waitUntil("the fix") { CApplication.cityCode == cityCode }
        // Location updates stop once the expected city code arrives.
        app.stopLocation2()
    }

    /** A list's rows, laid out tall enough to hold them all, with the first text each shows. */
    private fun RecyclerView.rows(): List<Pair<String, View>> {
        // An exact 1080 by 20000 spec lets the RecyclerView bind every row of these short lists,
        // not just one screenful.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        // Hidden rows are dropped, and each kept row is paired with its first text.
        return (0 until childCount).map { getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { it.text() to it }
    }

    private fun View.text(): String = when (this) {
        is TextView -> text.toString()
        is ViewGroup -> (0 until childCount).map { getChildAt(it).text() }.firstOrNull { it.isNotEmpty() }.orEmpty()
        else -> ""
    }

    private fun RecyclerView.texts() = rows().map { it.first }
    /**
     * first throws if no row shows exactly this text.
     */
    private fun RecyclerView.click(text: String) = rows().first { it.first == text }.second.performClick()

    private fun <T : Activity> result(act: T, extra: String): Any? {
        waitUntil("the result") { act.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // extras!! fails if the result intent carries no extras.
        return shadowOf(act).resultIntent.extras!!.get(extra)
    }

    @Test
    fun aCityIsFoundByNameAndComesBackToTheCaller() {
        locateIn(31.2304, 121.4737, "上海市", "021")
        waitUntil("the city list") { CityCache.getCities().isNotEmpty() }
        val act = Robolectric.buildActivity(CityActivity::class.java).setup().get()
        val list = act.indexableLayout.getChildAt(0) as RecyclerView
        val texts = list.texts()
        // The row right after the "定位城市" header must be the located city.
        assertEquals("上海市", texts[texts.indexOf("定位城市") + 1])
        assertTrue("西安市" in texts)
        // The test waits for this toast before typing into the search box.
        waitUntil("the search box") { ShadowToast.getTextOfLatestToast() == "-----" }

        // The search box lives inside the first row, so text is set there.
        list.rows()[0].second.findViewById<TextView>(R.id.et_content).text = "广州"
        waitUntil("the search") { "西安市" !in list.texts() }
        // After the search the match is the last row, and clicking it returns a City with code
        // 440100.
        assertEquals("广州市", list.texts().last())
        list.rows().last().second.performClick()
        assertEquals("440100", (result(act, "data") as City).code)
    }

    private fun selectAddress(extras: Intent.() -> Unit) =
        Robolectric.buildActivity(SelectAddressActivity::class.java, Intent(app, SelectAddressActivity::class.java).apply(extras)).setup().get()

    @Test
    fun aKeywordFindsPlacesOfTheCityAndTheChosenOneIsKeptInTheHistory() {
        // Extras for a type 1 pick in 北京市, city id 110100, reused when the screen is opened again.
        val extras: Intent.() -> Unit = { putExtra("endCity", "北京市"); putExtra("endCityId", "110100"); putExtra("type", 1) }
        var act = selectAddress(extras)
        val list = act.mSwipeRefreshLayout.mRecyclerView
        act.et_content.setText("站")
        waitUntil("the places") { "北京站" in list.texts() }
        // The server's results for the keyword must come back in exactly this order.
        assertEquals(listOf("北京站", "北京西站", "北京南站", "北京首都国际机场T3航站楼"), list.texts())

        list.click("北京西站")
        assertEquals(LatLng(39.894914, 116.322062), result(act, "latLng"))
        assertEquals("北京西站", shadowOf(act).resultIntent.getStringExtra("name"))
        act = selectAddress(extras)
        // On reopening, the list shows the home shortcut, the picked place and the clear-history
        // row, while the start history stays empty for this type 1 pick.
        assertEquals(listOf("家", "北京西站", "清空历史记录"), act.mSwipeRefreshLayout.mRecyclerView.texts())
        assertTrue(MMKV.defaultMMKV().decodeString("historyStart").isNullOrEmpty())

        act.mSwipeRefreshLayout.mRecyclerView.click("清空历史记录")
        // The confirm dialog is added under an empty tag, so it is looked up by "".
        waitUntil("the dialog") { act.supportFragmentManager.findFragmentByTag("")?.view != null }
        act.supportFragmentManager.findFragmentByTag("")!!.view!!.findViewById<View>(R.id.tv_right).performClick()
        assertEquals(listOf("家"), act.mSwipeRefreshLayout.mRecyclerView.texts())
        // Clearing leaves historyEnd as an empty string, not absent.
        assertEquals("", MMKV.defaultMMKV().decodeString("historyEnd"))
    }

    @Test
    fun aHomeAddressSetInTheUsualAddressesIsWhatTheHomeShortcutGives() {
        loginAs(server, "13800007001")
        locateIn(31.2304, 121.4737, "上海市", "021")
        val usual = Robolectric.buildActivity(MyUsualAddressActivity::class.java).setup().get()
        usual.rl_home.performClick()
        // This intent both opens the setter below and serves as the request when the result is fed
        // back.
        val started = shadowOf(usual).nextStartedActivityForResult.intent
        val set = Robolectric.buildActivity(SetUsualAddressActivity::class.java, started).setup().get()
        // The setter's city comes from the Shanghai location set just before.
        assertEquals("上海市", set.tv_city.text.toString())
        set.et_content.setText("外滩")
        waitUntil("the places") { "外滩" in set.mSwipeRefreshLayout.mRecyclerView.texts() }
        set.mSwipeRefreshLayout.mRecyclerView.click("外滩")
        val saved = result(set, "data") as Address
        // The saved address is handed back by hand, as the real result would be.
        shadowOf(usual).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("data", saved))
        waitUntil("the list") { usual.tv_home_address.text.toString() == "外滩" }
        // Only home was set, so the company address stays empty.
        assertEquals("", usual.tv_company_address.text.toString())

        val select = selectAddress { putExtra("endCity", "北京市") }
        // The first row of the address list holds the home shortcut.
        val home = select.mSwipeRefreshLayout.mRecyclerView.rows()[0].second
        waitUntil("the shortcut") { home.findViewById<TextView>(R.id.tv_home_address).text.toString() == "外滩" }
        home.findViewById<View>(R.id.rl_home).performClick()
        // The home shortcut returns the saved place's coordinates and city, even though the picker
        // was opened for 北京市.
        assertEquals(LatLng(31.24001, 121.490317), result(select, "latLng"))
        assertEquals("上海市", shadowOf(select).resultIntent.getStringExtra("city"))

        // Editing it again starts from the address's own city, wherever the user is now.
        locateIn(39.9042, 116.4074, "北京市", "010")
        usual.rl_home.performClick()
        val again = Robolectric.buildActivity(SetUsualAddressActivity::class.java, shadowOf(usual).nextStartedActivityForResult.intent).setup().get()
        // After moving the location to Beijing, the setter still opens on the saved address's
        // Shanghai.
        assertEquals("上海市", again.tv_city.text.toString())
    }

    @Test
    fun theTimeDialogGivesATimeAtLeastTheLeadTimeAhead() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var picked: ArrayList<String>? = null
        // The time argument asks for a 30-minute lead.
        val dialog = SelectTimeDialog().apply { arguments = Bundle().apply { putInt("time", 30) } }
        dialog.setCallback { _, list -> picked = list }
        // The current minute, floored, plus 30 minutes, in milliseconds; e.g. at 10:00:45 the
        // earliest is 10:30:00.
        val earliest = (System.currentTimeMillis() / 60000 + 30) * 60000
        dialog.show(host.supportFragmentManager, "time")
        waitUntil("the dialog") { dialog.view != null }
        dialog.view!!.findViewById<View>(R.id.tv_sure).performClick()

        val time = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(picked!![1])!!.time
        // The picked time must lie at or after earliest and less than 11 minutes past it.
        assertTrue(time >= earliest && time < earliest + 11 * 60000)
        // The first entry must end with the same HH:mm as the last five characters of the second.
        assertTrue(picked!![0].endsWith(picked!![1].takeLast(5)))
    }

    @Test
    fun aPlateSearchFindsARegisteredTaxiAndShortTextWaitsForTheSearchButton() {
        loginAs(server, "13800007002")
        // The plate is URL-encoded for the query, and the server's reply names the new driver's
        // id.
        val id = org.json.JSONObject(server.control("driver/place?mode=tc&lat=31.2&lon=121.4&vehicleNo=${URLEncoder.encode("京A12345", "UTF-8")}&brand=a&model=b")!!).getString("driverId")
        val act = Robolectric.buildActivity(ChooseTaxiActivity::class.java).setup().get()
        act.etContent.setText("A123")
        waitUntil("the typing") { act.tvClear.visibility == View.VISIBLE }
        // Sleeping 300 ms and then idling the main looper lets any delayed search run; four
        // characters must still leave the list empty.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, act.mRecyclerView.adapter!!.itemCount)

        // The search button runs the search regardless of text length, so the one registered taxi
        // appears.
        act.tvSearch.performClick()
        waitUntil("the taxis") { act.mRecyclerView.adapter!!.itemCount == 1 }
        act.mRecyclerView.click("京A12345")
        assertEquals(id, (result(act, "data") as CarInfo).driverId)
    }
}
