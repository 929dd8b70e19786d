package com.privevex.user

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.utils.ViewUtils
import com.alipay.sdk.app.PayTask
import com.privevex.user.ui.common.dialog.PayDialog
import com.privevex.user.ui.user.*
import com.yqtravel.user.R
import org.jetbrains.anko.support.v4.withArguments
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.Payable
import stub.server.StubServer
import stub.server.User
import stub.server.payables
import stub.server.wallet

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private lateinit var server: StubServer
    private lateinit var user: User
    private val wallet get() = user.wallet
    private val card = mapOf("bankName" to "工商银行", "cardNo" to b64("6222020200112233445"),
        "idCard" to b64("110101199001011234"), "ownerName" to b64("张三"))

    @Before
    fun setUp() {
        server = startServer()
        user = loginAs(server, "13900139000")
        PayTask.setPaid(false)
    }

    @After
    fun tearDown() = server.stop()

    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    private fun pwd(s: String) = ViewUtils.encrypt(s)

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The next screen [from] starts, once its request is answered. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        waitUntil(cls.simpleName) { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun View.type(id: Int, s: String) = findViewById<TextView>(id).setText(s)
    private fun Activity.type(id: Int, s: String) = window.decorView.type(id, s)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else (v as? TextView)?.text?.toString() ?: ""
    private fun Activity.shows(s: String) = s in texts(window.decorView)
    private fun toast(s: String) = waitUntil(s) { ShadowToast.getTextOfLatestToast() == s }

    /** Enters a new password twice on a password screen. */
    private fun Activity.twice(s: String) = repeat(2) { type(R.id.et_code, s) }

    @Test
    fun payPasswordIsSetThenVerifiedAndChanged() {
        val safe = open(SafeCenterActivity::class.java)
        safe.click(R.id.tv_trade_pwd)
        val set = next(safe, SetTradePwd2Activity::class.java)
        set.twice("123456")
        waitUntil("the new password") { set.isFinishing }
        assertEquals(pwd("123456"), wallet.payPwd)

        safe.click(R.id.tv_trade_pwd)
        val valid = next(safe, ValidTradePwdActivity::class.java)
        valid.type(R.id.et_code, "123456")
        val change = next(valid, ResetTradePwdActivity::class.java)
        change.twice("654321")
        change.click(R.id.tv_finish)
        waitUntil("the change") { change.isFinishing }
        assertEquals(pwd("654321"), wallet.payPwd)
    }

    @Test
    fun aWrongCurrentPasswordIsRefused() {
        wallet.payPwd = pwd("111111")
        val valid = open(ValidTradePwdActivity::class.java)
        valid.type(R.id.et_code, "222222")
        toast("交易密码错误")
        assertNull(shadowOf(valid).nextStartedActivity)

        val change = open(ResetTradePwdActivity::class.java, "type" to 1, "oldPwd" to "222222")
        change.twice("333333")
        change.click(R.id.tv_finish)
        toast("原交易密码错误")
        assertEquals(pwd("111111"), wallet.payPwd)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheSmsCode() {
        wallet.payPwd = pwd("111111")
        val valid = open(ValidTradePwdActivity::class.java)
        valid.click(R.id.tv_forget_trade_pwd)
        val phone = next(valid, ValidPhoneActivity::class.java)
        phone.click(R.id.tv_get_code)
        waitUntil("the code") { server.control("sms?phone=13900139000&codeType=3") != null }
        phone.type(R.id.et_code, server.control("sms?phone=13900139000&codeType=3")!!)
        phone.click(R.id.tv_next)
        val reset = next(phone, ResetTradePwdActivity::class.java)
        reset.twice("246810")
        reset.click(R.id.tv_finish)
        waitUntil("the reset") { reset.isFinishing }
        assertEquals(pwd("246810"), wallet.payPwd)
    }

    @Test
    fun bindingABankCardStoresItsEncodedFields() {
        val bind = open(BindBankCardActivity::class.java)
        bind.type(R.id.et_name, "张三")
        bind.type(R.id.et_id_card, "1101011990")
        bind.type(R.id.et_bank_card, "6222020200112233445")
        bind.type(R.id.et_bank_name, "工商银行")
        bind.click(R.id.tv_next)
        assertEquals("身份证格式不正确", ShadowToast.getTextOfLatestToast())

        bind.type(R.id.et_id_card, "110101199001011234")
        bind.click(R.id.tv_next)
        next(bind, SetTradePwd2Activity::class.java)
        assertEquals(card, wallet.card)
    }

    /** Gives this screen's result to [caller], the screen that started it. */
    private fun Activity.returnTo(caller: Activity) = shadowOf(caller).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)

    @Test
    fun aCardBoundWithAPayPasswordSetReachesTheFinishScreen() {
        wallet.payPwd = pwd("111111")
        val safe = open(SafeCenterActivity::class.java)
        safe.click(R.id.tv_bank_card)
        val bind = next(safe, BindBankCardActivity::class.java)
        listOf(R.id.et_name to "张三", R.id.et_id_card to "110101199001011234", R.id.et_bank_card to "6222020200112233445",
            R.id.et_bank_name to "工商银行").forEach { (id, s) -> bind.type(id, s) }
        bind.click(R.id.tv_next)
        val set = next(bind, SetTradePwd2Activity::class.java)
        set.twice("123456")
        waitUntil("the new password") { set.isFinishing }
        set.returnTo(bind)
        bind.returnTo(safe)
        next(safe, FinishSettingActivity::class.java)
        assertEquals(pwd("123456"), wallet.payPwd)
    }

    @Test
    fun aConfirmedPurchaseRaisesTheBalanceAndShowsInTheStatement() {
        PayTask.setPaid(true)
        val buy = open(BuyDeductionActivity::class.java)
        waitUntil("the offers") { buy.shows("¥100") }
        buy.findViewById<ViewGroup>(R.id.mRecyclerView).getChildAt(1).findViewById<View>(R.id.tv_content).performClick()
        buy.click(R.id.tv_alipay)
        buy.click(R.id.tv_buy_now)
        next(buy, BuySuccessActivity::class.java)
        assertEquals(0.0, wallet.balance, 0.0)

        assertEquals("true", server.control("pay/confirm?orderNo=${server.payables.keys.single()}"))
        assertEquals(105.0, wallet.balance, 0.0)
        val statement = open(FinanceDetailActivity::class.java)
        waitUntil("the statement") { statement.shows("购买乘车抵扣金") && statement.shows("+¥105") }
        val records = open(BuyRecordsActivity::class.java)
        waitUntil("the purchase") { records.shows("购买¥100，返利¥5") }
        val balance = open(WithdrawActivity::class.java)
        waitUntil("the balance") { balance.shows("105.00") }
    }

    @Test
    fun anUnconfirmedAlipayPurchaseLeavesTheBalance() {
        val buy = open(BuyDeductionActivity::class.java)
        waitUntil("the offers") { buy.shows("¥50") }
        buy.click(R.id.tv_buy_now)
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast())
        assertTrue(server.payables.isEmpty())

        buy.click(R.id.tv_alipay)
        buy.click(R.id.tv_buy_now)
        toast("支付取消")
        assertNull(shadowOf(buy).nextStartedActivity)
        assertEquals(0.0, wallet.balance, 0.0)
        assertTrue(wallet.records.isEmpty())
    }

    @Test
    fun aWithdrawalLeavesTheBalanceAndShowsInTheFilteredStatement() {
        wallet.payPwd = pwd("123456")
        wallet.card = card
        wallet.book(2, 100.0, "购买乘车抵扣金")
        val act = open(WithdrawActivity::class.java)
        waitUntil("the card") { act.shows("工商银行（尾号3445）") }
        act.type(R.id.et_money, "30")
        act.click(R.id.tv_withdraw)
        waitUntil("the password box") { act.supportFragmentManager.findFragmentByTag("ppd") != null }
        act.supportFragmentManager.findFragmentByTag("ppd")!!.view!!.type(R.id.et_pwd, "123456")
        next(act, WithdrawSuccessActivity::class.java)
        assertEquals(70.0, wallet.balance, 0.0)
        assertEquals(30.0, wallet.withdrawals.single()["applyMoney"])

        val statement = open(FinanceDetailActivity::class.java)
        waitUntil("the statement") { statement.shows("余额提现") && statement.shows("购买乘车抵扣金") }
        statement.click(R.id.tv_right)
        waitUntil("the filter") { statement.supportFragmentManager.findFragmentByTag("sttd") != null }
        val filter = statement.supportFragmentManager.findFragmentByTag("sttd")!!.view!!
        (filter.findViewById<ViewGroup>(R.id.rg_type).getChildAt(3) as RadioButton).performClick()
        filter.findViewById<View>(R.id.tv_sure).performClick()
        waitUntil("the withdrawals only") { statement.shows("余额提现") && !statement.shows("购买乘车抵扣金") }
    }

    @Test
    fun thePayDialogPaysAnOrderFromTheBalance() {
        wallet.payPwd = pwd("123456")
        wallet.book(2, 50.0, "购买乘车抵扣金")
        var paid = false
        server.payables["T1"] = Payable(user, 12.5, "行程支付") { paid = true }
        val host = open(SafeCenterActivity::class.java)
        var result = 0
        val dialog = PayDialog().withArguments("money" to 12.5, "orderNo" to "T1").apply { setCallback { code, _ -> result = code } }
        dialog.show(host.supportFragmentManager, "pay")
        waitUntil("the balance") { dialog.view?.let { "余额¥50.00" in texts(it) } == true }
        dialog.view!!.findViewById<View>(R.id.tv_pay).performClick()
        waitUntil("the password box") { dialog.childFragmentManager.findFragmentByTag("ppd") != null }
        dialog.childFragmentManager.findFragmentByTag("ppd")!!.view!!.type(R.id.et_pwd, "123456")
        waitUntil("the payment") { result == 1 }
        assertTrue(paid)
        assertEquals(37.5, wallet.balance, 0.0)
    }
}
