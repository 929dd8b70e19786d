/*
 * Drives the chat screens under Robolectric against a StubServer that is started before each test
 * and stopped after it. Each test logs in as its own phone number and opens ChatActivity for one
 * driver id through chatWith. It then acts through small view-finding helpers: view and button
 * locate widgets in the window, send types into the first EditText and clicks the send-labelled
 * button, and rows renders every list row as text. Assertions check both the screen and the
 * Hyphenate client's conversation store, which chats reads fresh on each use.
 */
package com.privevex.user

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.easeui.widget.EaseChatInputMenu
import com.privevex.user.ui.ChatActivity
import com.privevex.user.ui.ChatMapActivity
import com.privevex.user.ui.ViewChatMapActivity
import com.privevex.user.ui.user.MessageCenterActivity
import com.privevex.user.ui.user.adapters.ConversationAdapter
import com.privevex.user.ui.user.coupon.ChatMessageFragment
import com.privevex.user.utils.clearLoginInfo
import com.yqtravel.user.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var server: StubServer
    /**
     * A getter, so every use asks EMClient for its current chat manager rather than holding one
     * across login and logout.
     */
    private val chats get() = EMClient.getInstance().chatManager()

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The "type" extra defaults to 0, an open chat; afterTheTripTheChatIsReadOnly passes 1.
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun chatWith(driver: String, type: Int = 0): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java,
        Intent().putExtra("id", driver).putExtra("type", type)).setup().get()

    /**
     * Depth-first, pre-order search: the view itself if it is a cls, else the first match among
     * its children in child order, else null; a leaf that is not a cls gives null.
     */
    private fun <T : View> View.first(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).first(cls) }.firstOrNull() }

    /**
     * The !! throws NullPointerException when the window holds no view of that class.
     */
    private fun ChatActivity.view(cls: Class<out View>) = window.decorView.first(cls)!!

    /**
     * Collects every view whose text matches label and takes the first; first() throws if none
     * does.
     */
    private fun ChatActivity.button(label: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.first()

    private fun ChatActivity.send(text: String) {
        (view(EditText::class.java) as EditText).setText(text)
        // Every send depends on this button text; if the layout's label changes, no message is
        // sent.
        button("发送").performClick()
    }

    /**
     * Renders each row through the adapter's getView with no recycled view, so rows need not be on
     * screen; a row that is not a TextView makes the cast throw.
     */
    private fun ChatActivity.rows(): List<String> = (view(ListView::class.java) as ListView).let { list ->
        (0 until list.adapter.count).map { (list.adapter.getView(it, null, list) as TextView).text.toString() }
    }

    @Test
    fun aTextGoesToTheDriverAndTheDriversAnswerShows() {
        val user = loginAs(server, "13900139001")
        val act = chatWith("driver1")
        act.send("我在门口")

        // The sent message is read back from the local conversation and checked for its text and
        // for the logged-in user's chat id as sender.
        val sent = chats.getConversation("driver1").lastMessage
        assertEquals("我在门口", (sent.body as EMTextMessageBody).message)
        assertEquals(user.easemobId, sent.from)
        // Feeds an incoming text straight into the chat manager, as if the driver had answered.
        chats.receiveMessage(EMMessage.createReceiveMessage(EMMessage.Type.TXT).apply {
            from = "driver1"; to = user.easemobId; addBody(EMTextMessageBody("马上到"))
        })
        // Both rows are expected in send order, and the open chat is expected to have marked the
        // answer read, leaving 0 unread.
        waitUntil("the answer") { act.rows() == listOf("我在门口", "马上到") }
        assertEquals(0, chats.getConversation("driver1").unreadMsgCount)
    }

    @Test
    fun aPickedLocationIsSentAndOpensAtItsCoordinates() {
        loginAs(server, "13900139002")
        // The picker needs fine-location permission; the mock fix gives the coordinates the sent
        // message is later checked against.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AMapLocationClient.setMockLocation(39.9175, 116.3975, "北京市", "010", "110101", "景山前街")
        val chat = chatWith("driver2")
        chat.button("位置").performClick()
        // The location button starts the picker for a result; the test builds that picker itself
        // from the same intent.
        val request = shadowOf(chat).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ChatMapActivity::class.java, request.intent).setup().get()
        waitUntil("the place") { picker.findViewById<TextView>(R.id.tv_address).text.toString() == "故宫博物院" }
        picker.findViewById<View>(R.id.tv_right).performClick()
        // Hands the picker's result code and intent back to the chat under the original request,
        // as happens on return.
        shadowOf(chat).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        val body = chats.getConversation("driver2").lastMessage.body as EMLocationMessageBody
        // Latitude and longitude come from the mock fix, the address from the place the picker
        // showed.
        assertEquals(listOf(39.9175, 116.3975, "故宫博物院"), listOf(body.latitude, body.longitude, body.address))
        assertEquals(listOf("[位置]故宫博物院"), chat.rows())
        (chat.view(ListView::class.java) as ListView).performItemClick(null, 0, 0)
        // Tapping row 0 opens the map viewer; its camera target must equal the sent coordinates
        // exactly, since LatLng equality compares the numbers.
        val map = Robolectric.buildActivity(ViewChatMapActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        assertEquals(LatLng(39.9175, 116.3975), map.findViewById<MapView>(R.id.mMapView).map.cameraPosition.target)
        assertEquals("故宫博物院", map.findViewById<TextView>(R.id.tv_address).text.toString())
    }

    @Test
    fun afterTheTripTheChatIsReadOnly() {
        loginAs(server, "13900139003")
        val act = chatWith("driver3", type = 1)
        // With type 1 the input menu is gone and the rl_chat_not notice shows instead.
        assertEquals(View.GONE, act.view(EaseChatInputMenu::class.java).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.rl_chat_not).visibility)
    }

    @Test
    fun loggingOutLogsTheChatOutWithItsConversations() {
        loginAs(server, "13900139004")
        chatWith("driver4").send("你好")
        // After clearLoginInfo a fresh chat with the same driver lists nothing and the client
        // reports no earlier login.
        clearLoginInfo()
        assertEquals(emptyList<String>(), chatWith("driver4").rows())
        assertFalse(EMClient.getInstance().isLoggedInBefore)
    }

    @Test
    fun theMessageCentresChatTabListsTheConversationAndOpensIt() {
        loginAs(server, "13900139005")
        chatWith("driver5").send("到了吗")
        val centre = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        // Page 1 of the pager is the chat tab.
        centre.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1
        val list = centre.supportFragmentManager.fragments.first { it is ChatMessageFragment }.view!!.first(RecyclerView::class.java)!!
        val rows = (list.adapter as ConversationAdapter).mData
        // rows is the adapter's live list, so the wait sees entries the fragment adds later.
        waitUntil("the conversation") { rows.any { it.conversationId() == "driver5" } }
        // Without a measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null, failing the !! below.
        list.measure(0, 0); list.layout(0, 0, 320, 480)
        list.findViewHolderForAdapterPosition(rows.indexOfFirst { it.conversationId() == "driver5" })!!.itemView.performClick()
        // The started intent carries the conversation id as "id", the same extra chatWith sets.
        assertEquals("driver5", shadowOf(centre).nextStartedActivity.getStringExtra("id"))
    }
}
