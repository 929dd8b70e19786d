/*
 * Tests invoice applications end to end against the stub server, logged in as one user whose
 * Alipay outcome is reset to unpaid before and after each test. form seeds paid trips through the
 * control interface, chooses them all on the invoice screens and fills in the form, stopping once
 * submit is enabled. Tests then submit and follow the screens that start, each opened through
 * next, which waits for the start, checks its class and builds it. payByPassword completes a
 * balance payment, and history opens the invoice list. Results are checked on screen, in
 * server.invoices, and in the user's wallet.
 */
package com.privevex.user

import android.app.Activity
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.utils.ViewUtils
import com.alipay.sdk.app.PayTask
import com.privevex.user.dialog.SelectAreaDialog
import com.privevex.user.ui.user.*
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.yqtravel.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.User
import stub.server.invoices
import stub.server.wallet

@RunWith(RobolectricTestRunner::class)
class InvoiceTest : ServerTest() {
    private lateinit var user: User

    @Before
    fun login() {
        user = loginAs(server, "13900139000")
        // With paid false, the Alipay test expects the payment to end cancelled.
        PayTask.setPaid(false)
    }

    @After
    fun unpaid() = PayTask.setPaid(false)

    /**
     * The wait allows screens that start after a request; nextStartedActivity then removes the
     * intent, so each start is consumed once.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        waitUntil(cls.simpleName) { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * The exact 1080 by 1920 measure and layout make the list bind holders; every row helper below
     * lays out again before looking, which picks up rows added since.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }
    private fun RecyclerView.tap(i: Int) = laidOut().findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    private fun RecyclerView.text(i: Int, id: Int) = laidOut().findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()
    /**
     * Every screen here keeps its list under the same id, mRecyclerView.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.mRecyclerView)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Paid trips worth [money], chosen on the invoice screens, and the invoice form filled in. */
    private fun form(vararg money: Int, tax: String = "91110000123456789X", paper: Boolean = true): PerfectInvoiceInfoActivity {
        // One trip per amount, each from A to B; the !! fails at once if the control call returns
        // null.
        money.forEach { server.control("invoice/trip?phone=13900139000&money=$it&depAddress=A&destAddress=B")!! }
        val home = Robolectric.buildActivity(InvoiceActivity::class.java).setup().get()
        home.click(R.id.tv_express_invoice)
        val choose = next(home, InvoiceChooseTripActivity::class.java)
        // Waits for exactly as many trips as were seeded.
        waitUntil("the trips") { choose.list().adapter!!.itemCount == money.size }
        // A chosen trip's ✓ turns from the text colour to the accent colour.
        val mark = { choose.list().laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_selected).currentTextColor }
        // Before any tap, the first row's mark has the color_33 text colour.
        assertEquals(choose.getColor(R.color.color_33), mark())
        // Taps every row, so all seeded trips are chosen.
        money.indices.forEach { choose.list().tap(it) }
        assertEquals(choose.getColor(R.color.colorAccent), mark())
        choose.click(R.id.tv_next)
        val f = next(choose, PerfectInvoiceInfoActivity::class.java)
        // The email first: the button waits for all the other fields (each read 300 ms after typing).
        mapOf(R.id.et_email to "a@b.cn", R.id.et_title to "某某公司", R.id.et_tax_number to tax).forEach { (id, s) -> f.type(id, s) }
        // An electronic invoice hides the receiving address and needs none.
        if (!paper) return f.apply { click(R.id.rb_type_electronic); waitUntil("the form filled in") { findViewById<View>(R.id.tv_submit).isEnabled } }
        mapOf(R.id.et_user_name to "张三", R.id.et_user_phone to "13900139000", R.id.et_user_address to "1号").forEach { (id, s) -> f.type(id, s) }
        f.click(R.id.tv_user_city1)
        waitUntil("the area dialog") { f.supportFragmentManager.fragments.any { it is SelectAreaDialog } }
        val areas = f.supportFragmentManager.fragments.first { it is SelectAreaDialog }.view!!.findViewById<RecyclerView>(R.id.mRecyclerView)
        // Three levels in turn, each list refilled before its first entry is tapped; the tests
        // expect this to give 北京市-北京市-东城区.
        repeat(3) { waitUntil("the places") { areas.adapter!!.itemCount > 0 }; areas.tap(0) }
        // An enabled submit is the signal that every field, including the chosen area, has been
        // read.
        waitUntil("the form filled in") { f.findViewById<View>(R.id.tv_submit).isEnabled }
        return f
    }

    /** The pay password typed into the form's box: the success screen, the postage of 10 taken from the balance of 30. */
    private fun payByPassword(f: PerfectInvoiceInfoActivity) {
        waitUntil("the pay password box") { f.supportFragmentManager.fragments.any { it is PayPasswordDialog } }
        (f.supportFragmentManager.fragments.first { it is PayPasswordDialog }.view!!.findViewById<TextView>(R.id.et_pwd)).setText("123456")
        next(f, InvoiceSuccessActivity::class.java)
        // Compared with a tolerance of 0.001, since the balance is a double.
        assertEquals(20.0, user.wallet.balance, 0.001)
        assertTrue(server.invoices.single().isPostPaid)
    }

    /** The invoice home's history, its one record listed. */
    private fun history(home: Activity = Robolectric.buildActivity(InvoiceActivity::class.java).setup().get()): InvoiceHistoryActivity {
        // tv_invoice_history starts the history, whose list must hold the single invoice before it
        // is returned.
        home.click(R.id.tv_invoice_history)
        return next(home, InvoiceHistoryActivity::class.java).apply { waitUntil("the record") { list().adapter!!.itemCount == 1 } }
    }

    @Test
    fun tripsAboveTheFreeAmountGiveAnInvoiceWithFreePostageAndItsDetailListsThem() {
        // Trips of 120 and 100 total 220, above the free-postage amount, so the invoice is
        // expected with no postage fee.
        val f = form(120, 100)
        assertEquals("北京市-北京市-东城区", f.text(R.id.tv_user_city1))
        f.click(R.id.tv_submit)
        val done = next(f, InvoiceSuccessActivity::class.java)
        val inv = server.invoices.single()
        // The address joins the chosen area and the typed street "1号" without a separator.
        assertEquals(listOf(220.0, 0.0, "北京市-北京市-东城区1号"), listOf(inv.invoiceMoney, inv.postFee, inv.address))
        done.click(R.id.tv_back_wallet)
        val detail = next(done, InvoiceDetailActivity::class.java)
        // The trip count appears after the screen opens, so the test waits for "2".
        waitUntil("the detail") { detail.text(R.id.tv_invoice_trips) == "2" }
        assertEquals("某某公司", detail.text(R.id.tv_invoice_title))
        detail.click(R.id.tv_invoice_trips)
        assertEquals("2个行程 共220.00元", next(detail, ViewInvoiceTripActivity::class.java).text(R.id.tv_money))
        // A new trip chooser lists nothing, since both trips now belong to an invoice.
        val again = Robolectric.buildActivity(InvoiceChooseTripActivity::class.java).setup().get()
        waitUntil("no trip left") { again.text(R.id.tv_money).startsWith("0个") }
        assertEquals(0, again.list().adapter!!.itemCount)
    }

    @Test
    fun belowTheFreeAmountThePostageIsPaidFromTheBalanceWithThePayPassword() {
        // The wallet stores the password in the form ViewUtils.encrypt produces, so typing 123456
        // later matches it.
        user.wallet.payPwd = ViewUtils.encrypt("123456")
        // A credit of 30, the balance the postage is later taken from.
        user.wallet.book(1, 30.0, "充值")
        val f = form(50)
        // A single trip of 50 is below the free amount, and with a balance the form preselects
        // balance payment.
        waitUntil("the balance") { f.findViewById<View>(R.id.tv_balance_pay).isSelected }
        f.click(R.id.tv_submit)
        payByPassword(f)
    }

    @Test
    fun withoutAPayPasswordItIsSetFirstAndTheApplicationMadeAgainPaysThePostage() {
        user.wallet.book(1, 30.0, "充值")
        val f = form(50)
        waitUntil("the balance") { f.findViewById<View>(R.id.tv_balance_pay).isSelected }
        f.click(R.id.tv_submit)
        // Without a pay password, submit opens the set-password screen instead of the password
        // box.
        val set = next(f, SetTradePwd2Activity::class.java)
        // The code is typed twice, as entry and confirmation.
        repeat(2) { set.type(R.id.et_code, "123456") }
        waitUntil("the new password") { set.isFinishing }
        // Delivers RESULT_OK to the form for the set screen's intent, as on return, so the second
        // submit asks for the new password.
        shadowOf(f).receiveResult(set.intent, Activity.RESULT_OK, null)
        f.click(R.id.tv_submit)
        payByPassword(f)
    }

    @Test
    fun aPostedInvoiceShowsItsCourierAndTaxNumberAndItsUnpaidPostageIsPaidByAlipay() {
        val f = form(50)
        // Alipay is chosen while PayTask is unpaid: the invoice is still created, with its postage
        // unpaid.
        f.click(R.id.tv_alipay)
        f.click(R.id.tv_submit)
        waitUntil("the cancelled payment") { ShadowToast.getTextOfLatestToast() == "支付取消" }
        val inv = server.invoices.single()
        assertFalse(inv.isPostPaid)
        // State 3 with courier and number is the posted state; the detail joins these into its
        // express text.
        assertEquals("true", server.control("invoice/state?id=${inv.id}&state=3&express=EMS&postNumber=E123"))
        val detail = history().run { list().tap(0); next(this, InvoiceDetailActivity::class.java) }
        waitUntil("the detail") { detail.text(R.id.tv_invoice_title) == "某某公司" }
        // Both the unpaid-postage pay row and the tax number show for this posted invoice.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.rl_pay, R.id.tv_invoice_taxNumber).map { detail.findViewById<View>(it).visibility })
        assertEquals(listOf("已邮寄EMSE123", "91110000123456789X"), listOf(R.id.tv_express_msg, R.id.tv_invoice_taxNumber).map { detail.text(it) })
        PayTask.setPaid(true)
        detail.click(R.id.tv_alipay)
        detail.click(R.id.tv_pay)
        waitUntil("the payment") { ShadowToast.getTextOfLatestToast() == "支付成功" }
        // The control interface confirms the Alipay payment for the invoice's order number; inv is
        // the server's own record, so its flag is read after the confirmation.
        assertEquals("true", server.control("pay/confirm?orderNo=${inv.orderNo}"))
        assertTrue(inv.isPostPaid)
    }

    @Test
    fun anElectronicInvoiceIsAppliedForWithoutAReceivingAddress() {
        form(250, paper = false).click(R.id.tv_submit)
        waitUntil("the invoice") { server.invoices.isNotEmpty() }
        // Type 0 is the electronic kind.
        assertEquals(0, server.invoices.single().type)
    }

    @Test
    fun aTaxNumberOfTheWrongLengthIsRefusedBeforeAnyRequest() {
        // A 10-character tax number, where the default has 18, is refused on submit with a toast.
        val f = form(300, tax = "1234567890")
        f.click(R.id.tv_submit)
        assertEquals("请输入正确的税号", ShadowToast.getTextOfLatestToast())
        // No invoice reached the server, so the check runs before any request.
        assertTrue(server.invoices.isEmpty())
    }

    @Test
    fun theHistoryListsTheInvoiceAndTheRulesPageOpens() {
        form(250).click(R.id.tv_submit)
        waitUntil("the invoice") { server.invoices.isNotEmpty() }
        val home = Robolectric.buildActivity(InvoiceActivity::class.java).setup().get()
        val history = history(home)
        // The paper type, not yet issued, and the 250 amount with two decimals.
        assertEquals(listOf("纸质发票", "未开具", "250.00元"), listOf(R.id.tv_type, R.id.tv_state, R.id.tv_money).map { history.list().text(0, it) })
        history.list().tap(0)
        next(history, InvoiceDetailActivity::class.java)
        home.click(R.id.tv_invoice_rule)
        val rule = shadowOf(home).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, rule.component!!.className)
        // The rules page is loaded from the stub server's own port.
        assertEquals("http://127.0.0.1:${server.port}/h5/invoice-rule.html", rule.getStringExtra("url"))
    }
}
