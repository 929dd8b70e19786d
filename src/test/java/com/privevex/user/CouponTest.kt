/*
 * Covers the coupon, message-centre, invite and feedback screens against a StubServer, logged in
 * as one user before each test. Tests seed data through server.control, build the activity, and
 * wait until the RecyclerView inside the matching RecyclerFragment page holds the expected number
 * of rows. The list helper finds that page by its "type" argument and lays it out so its rows
 * exist as view holders. Row and view helpers then read or tap widgets, and tapDialog reaches a
 * dialog fragment by its tag. Results are checked on screen, in toasts, and again on the server.
 */
package com.privevex.user

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.RecyclerFragment
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import com.privevex.user.api.ApiUrls
import com.privevex.user.ui.user.FeedBackActivity
import com.privevex.user.ui.user.InviteRecordsActivity
import com.privevex.user.ui.user.MessageCenterActivity
import com.privevex.user.ui.user.MyCouponsActivity
import com.privevex.user.ui.user.RecommendFriendsActivity
import com.privevex.user.ui.user.coupon.ChatMessageFragment
import com.privevex.user.ui.user.coupon.CouponListFragment
import com.privevex.user.ui.user.coupon.InviteRecordsFragment
import com.privevex.user.ui.user.coupon.NoticeMessageFragment
import com.privevex.user.utils.toRequestBody
import com.share.utils.ShareUtils
import com.yqtravel.user.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer
import stub.server.User

@RunWith(RobolectricTestRunner::class)
class CouponTest {
    private lateinit var server: StubServer
    /**
     * The account logged in for every test; its id parameterises the control calls.
     */
    private lateinit var user: User

    @Before
    fun setUp() {
        server = startServer()
        user = loginAs(server, "13900139000")
    }

    @After
    fun tearDown() = server.stop()

    /** The list of the activity's [T] page (the one whose "type" argument is [type]), laid out. */
    private inline fun <reified T : RecyclerFragment> FragmentActivity.list(type: Int = 0): RecyclerView {
        // single throws when no page, or more than one page, of type T has that type; a page with
        // no arguments counts as type 0. The elvis binds tighter than ==, so the defaulted
        // argument is what gets compared.
        val f = supportFragmentManager.fragments.filterIsInstance<T>().single { (it as Fragment).arguments?.getInt("type") ?: 0 == type }
        return f.recyclerLayout.mRecyclerView.apply {
            // The exact 1080 by 1920 measure and layout make the RecyclerView bind holders;
            // without them findViewHolderForAdapterPosition returns null and row's !! throws.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
    }

    /**
     * i is an adapter position; the row must already be laid out, which list does.
     */
    private fun RecyclerView.row(i: Int, id: Int): View = findViewHolderForAdapterPosition(i)!!.itemView.findViewById(id)
    private fun RecyclerView.text(i: Int, id: Int) = (row(i, id) as TextView).text.toString()
    private fun FragmentActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps a view of the dialog shown under [tag]. */
    private fun FragmentActivity.tapDialog(tag: String, id: Int) {
        // Idles the main looper first, so the fragment transaction that shows the dialog has run
        // and findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        supportFragmentManager.findFragmentByTag(tag)!!.view!!.findViewById<View>(id).performClick()
    }

    /**
     * rv is called at each check, so the page is looked up and laid out again instead of counting
     * a stale list.
     */
    private fun waitRows(what: String, rows: Int, rv: () -> RecyclerView) = waitUntil(what) { rv().adapter!!.itemCount == rows }

    @Test
    fun couponsShowUnderTheirStateAndAnExpiredOneCanBeDeleted() {
        // One unused coupon with a 50 minimum; the next grant, with days=-1, is already expired
        // and returns its id.
        server.control("coupon/grant?userId=${user.id}&money=10&fullMoney=50&serviceModuleIds=3")
        val expired = server.control("coupon/grant?userId=${user.id}&money=5&days=-1")
        val act = Robolectric.buildActivity(MyCouponsActivity::class.java).setup().get()
        waitRows("the unused coupon", 1) { act.list<CouponListFragment>(0) }
        // The limit text shows fullMoney=50 with two decimals; serviceModuleIds=3 decides the
        // coupon's name.
        assertEquals("满50.00元可用", act.list<CouponListFragment>(0).text(0, R.id.tv_limit_price))
        assertEquals("出租车优惠券", act.list<CouponListFragment>(0).text(0, R.id.tv_name))

        // Page 2 holds the expired coupons.
        act.findViewById<ViewPager>(R.id.mViewPager).currentItem = 2
        waitRows("the expired coupon", 1) { act.list<CouponListFragment>(2) }
        act.list<CouponListFragment>(2).row(0, R.id.tv_delete).performClick()
        waitRows("the deletion", 0) { act.list<CouponListFragment>(2) }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        // A control call on a deleted coupon is expected to return null.
        assertNull("gone from the server too", server.control("coupon/use?id=$expired"))
    }

    @Test
    fun readingANoticeClearsItsUnreadMarkAndOpensItsPage() {
        // Returns the new notice's id, later checked as the tail of the page URL.
        val id = server.control("notice?title=Holiday&content=Drive+safely")
        val act = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        waitRows("the notice", 1) { act.list<NoticeMessageFragment>() }
        val rv = act.list<NoticeMessageFragment>()
        assertEquals("平台公告", rv.text(0, R.id.tv_msg_type))
        // The unread mark is visible until the notice is opened.
        assertEquals(View.VISIBLE, rv.row(0, R.id.tv_msg_state).visibility)

        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The wait allows the page to start some time after the tap rather than during it.
        waitUntil("the notice page") { shadowOf(act).peekNextStartedActivity() != null }
        val page = shadowOf(act).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals(ApiUrls.noticeUrl + id, page.getStringExtra("url"))
        // The list is fetched afresh, and the same row's mark is now hidden.
        assertEquals(View.GONE, act.list<NoticeMessageFragment>().row(0, R.id.tv_msg_state).visibility)
        // Asks the server directly, with a body built by toRequestBody, whether any unread message
        // remains; the raw JSON must match exactly.
        val tip = ApiUrls.apiService.post("message/isTip", mapOf("userId" to user.id).toRequestBody()).blockingFirst().string()
        assertEquals("nothing unread left", """{"code":0,"msg":"success","data":false}""", tip)
    }

    @Test
    fun clearingEmptiesTheNoticeList() {
        server.control("notice?title=Notice")
        val act = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        waitRows("the notice", 1) { act.list<NoticeMessageFragment>() }
        act.click(R.id.tv_clear)
        // The clear button asks for confirmation in a dialog tagged "clear", and tv_right confirms
        // it.
        act.tapDialog("clear", R.id.tv_right)
        waitRows("the cleared list", 0) { act.list<NoticeMessageFragment>() }
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearingTheChatTabDeletesTheChats() {
        // Sends through the chat client directly, so a conversation exists before the message
        // centre opens.
        EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage("到了吗", "driver6"))
        val act = Robolectric.buildActivity(MessageCenterActivity::class.java).setup().get()
        act.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1
        // Waits for any rows rather than an exact count.
        waitUntil("the chat") { act.list<ChatMessageFragment>().adapter!!.itemCount > 0 }
        act.click(R.id.tv_clear)
        act.tapDialog("clear", R.id.tv_right)
        waitRows("the cleared chats", 0) { act.list<ChatMessageFragment>() }
    }

    @Test
    fun aFriendWhoSignsUpThroughTheInviteShowsInTheTotalsAndDirectRecords() {
        // Registers a friend invited by this user.
        server.control("invite/register?inviter=${user.id}&phone=13900139001")
        val act = Robolectric.buildActivity(RecommendFriendsActivity::class.java).setup().get()
        waitUntil("the totals") { act.text(R.id.tv_info) == "已成功邀请1位好友" }
        // The QR code must have been drawn into the ImageView.
        assertNotNull(act.findViewById<android.widget.ImageView>(R.id.iv_qrcode).drawable)

        act.click(R.id.tv_next)
        // tv_next opens the share dialog tagged "sd"; tapping fl_wechat records a share whose link
        // is shareUrl followed by the user's id.
        act.tapDialog("sd", R.id.fl_wechat)
        assertEquals(ApiUrls.shareUrl + user.id, ShareUtils.SHARED.last().url)

        act.click(R.id.tv_right)
        val records = Robolectric.buildActivity(InviteRecordsActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        waitRows("the direct record", 1) { records.list<InviteRecordsFragment>(0) }
        // The invitee's number is masked to its first three and last four digits, and the name
        // field starts with a space.
        assertEquals(" 139****9001", records.list<InviteRecordsFragment>(0).text(0, R.id.tv_name))
        assertEquals("¥5.00", records.list<InviteRecordsFragment>(0).text(0, R.id.tv_money))
    }

    @Test
    fun aFriendsFriendShowsInTheIndirectRecordsThroughThatFriend() {
        // The friend's id returned here becomes the inviter of the second registration, which
        // makes that one indirect for this user.
        val friend = server.control("invite/register?inviter=${user.id}&phone=13900139002")
        server.control("invite/register?inviter=$friend&phone=13900139003")
        val records = Robolectric.buildActivity(InviteRecordsActivity::class.java).setup().get()
        records.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1
        waitRows("the indirect record", 1) { records.list<InviteRecordsFragment>(1) }
        // Page 1 lists indirect records and names the friend, masked, as the one who invited.
        assertEquals("通过139****9002邀请", records.list<InviteRecordsFragment>(1).text(0, R.id.tv_type))
        assertEquals("¥2.00", records.list<InviteRecordsFragment>(1).text(0, R.id.tv_money))
    }

    @Test
    fun feedbackReachesTheServerAndAnEmptyOneIsRefused() {
        val act = Robolectric.buildActivity(FeedBackActivity::class.java).setup().get()
        // With the content empty, submit is refused with a toast.
        act.click(R.id.tv_right)
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast())

        act.findViewById<TextView>(R.id.et_content).text = "司机很好"
        // Four characters typed leave 196, so the counter's limit is 200.
        assertEquals("还可输入196字", act.text(R.id.tv_count))
        act.click(R.id.tv_right)
        // The activity finishing is the sign that the feedback went through.
        waitUntil("the thanks") { act.isFinishing }
        // control("feedback") returns the stored feedback as a JSON array, which must hold exactly
        // one entry with the typed content.
        assertEquals("司机很好", com.google.gson.JsonParser.parseString(server.control("feedback")).asJsonArray.single().asJsonObject["content"].asString)
    }
}
