package com.privevex.user

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.privevex.user.ui.replace_car.RCOrderDetailActivity
import com.privevex.user.ui.user.MyTripsActivity
import com.privevex.user.ui.user.coupon.RCTripListFragment
import com.yqtravel.user.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.TYPE_TOP_UP
import stub.server.md5
import stub.server.wallet

fun RecyclerView.laidOut() = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

fun RecyclerView.item(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView

@RunWith(RobolectricTestRunner::class)
class TripsTest : ServerTest() {
    private fun RecyclerView.row(i: Int, id: Int) = item(i).findViewById<TextView>(id)
    private fun RecyclerView.stateColor(i: Int) = row(i, R.id.tv_state).currentTextColor

    @Test
    fun myTripsListsTheDesignatedDriverTripsByPagesAndOpensOne() {
        val user = loginAs(server, "13800000051")
        repeat(20) { server.orderOf(user, "od", "noDriver") }
        val trip = server.orderOf(user, "od", "accept", "depart", "arrive", "aboard", "start", "finish")
        val act = Robolectric.buildActivity(MyTripsActivity::class.java).setup().get()
        val list = act.supportFragmentManager.fragments.filterIsInstance<RCTripListFragment>().single().recyclerLayout.mRecyclerView
        waitUntil("the first page") { list.adapter!!.itemCount == 20 }
        assertEquals(trip.createTime, list.row(0, R.id.tv_time).text.toString())
        assertEquals("天安门 → 西单", list.row(0, R.id.tv_start_address).text.toString() + " → " + list.row(0, R.id.tv_end_address).text)
        val (unpaid, ended) = ContextCompat.getColor(act, R.color.color_rating) to ContextCompat.getColor(act, R.color.color_b0b)
        assertEquals(unpaid to ended, list.stateColor(0) to list.stateColor(1))

        list.laidOut().scrollBy(0, 100_000)
        waitUntil("the second page") { list.adapter!!.itemCount == 21 }

        list.scrollToPosition(0)
        list.item(0).performClick()
        waitUntil("the detail") { shadowOf(act).peekNextStartedActivityForResult() != null }
        val detail = shadowOf(act).nextStartedActivityForResult
        assertEquals(RCOrderDetailActivity::class.java.name, detail.intent.component!!.className)
        assertEquals(trip.id, (detail.intent.getSerializableExtra("data") as com.privevex.user.models.Order).orderId)

        user.wallet.payPwd = md5("1")
        user.wallet.book(TYPE_TOP_UP, 100.0, "充值")
        server.ask(user, "od/userOrder/payOrderBalance", "orderNo" to trip.orderNo, "payPwd" to md5("1"))
        server.ask(user, "evaluationComplaint/evaluation", "orderId" to trip.id, "serviceScore" to 5)
        shadowOf(act).receiveResult(detail.intent, Activity.RESULT_OK, null)
        waitUntil("the refreshed list") { list.adapter!!.itemCount == 20 && list.stateColor(0) == ended }
    }
}
