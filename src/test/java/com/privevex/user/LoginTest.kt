/*
 * Drives the login screens in Robolectric against a StubServer that is started before each test
 * and stopped after it, then checks what the screens show and what ends up stored in the default
 * MMKV. Tests read values back from the server through control queries, such as the sms code for a
 * phone and code type, so the code typed into a screen is the one the server issued. The helpers
 * run in order: loginScreen builds the activity and fills the phone, then sendCode clicks send and
 * waits for both the server's code and the disabled send button.
 */
package com.privevex.user

import android.app.Activity
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.dialog.LoadingDialogFragment
import com.privevex.user.models.WeChatInfo
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.MainActivity
import com.privevex.user.ui.user.BindPhoneActivity
import com.privevex.user.ui.user.LoginActivity
import com.privevex.user.ui.user.SelectCountryCodeActivity
import com.privevex.user.ui.user.ValidCodeActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import cn.kt.baselib.utils.applySchedulers
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Replaced in setUp for every test, so no server state carries from one test to the next
     * through this field.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so each read calls MMKV.defaultMMKV() again instead of holding one instance.
     */
    private val mmkv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun loginScreen(phone: String): LoginActivity {
        // setup() takes the activity through create, start and resume, so its views exist before
        // et_phone is filled.
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        act.et_phone.setText(phone)
        return act
    }

    private fun sendCode(act: LoginActivity, phone: String): String {
        act.tv_send.performClick()
        // Two waits: the server must have recorded a code for this phone under codeType 0, and the
        // send button must turn disabled, which the test takes as the start of the countdown.
        waitUntil("the code") { server.control("sms?phone=$phone&codeType=0") != null }
        waitUntil("the countdown") { !act.tv_send.isEnabled }
        // The !! holds because the first wait only ends once this same query is non-null.
        return server.control("sms?phone=$phone&codeType=0")!!
    }

    @Test
    fun smsLoginKeepsTheLoginAndTheUsersDetails() {
        val act = loginScreen("13800138000")
        act.et_code.setText(sendCode(act, "13800138000"))
        act.tv_protocol_agree.performClick()
        act.tv_next.performClick()
        // Finishing is the sign that login went through; the assertions below would race the
        // network without this wait.
        waitUntil("the login") { act.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // single() fails on zero or several users, so this also checks that the login created
        // exactly one account.
        val user = server.users.values.single()
        assertEquals(user.id, mmkv.decodeString("userId"))
        assertEquals(user.token, mmkv.decodeString("token"))
        assertEquals("13800138000", mmkv.decodeString("userPhone"))
        assertEquals(user.easemobId, mmkv.decodeString("easeMobAccount"))
    }

    @Test
    fun wrongCodeLeavesTheUserLoggedOutWithTheServersMessage() {
        val act = loginScreen("13800138001")
        val code = sendCode(act, "13800138001")
        // Picks a code that must differ from the real one: if the server issued 000000 the test
        // types 111111, otherwise 000000.
        act.et_code.setText(if (code == "000000") "111111" else "000000")
        act.tv_protocol_agree.performClick()
        act.tv_next.performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // The screen stays open and no userId was stored, so a refused code leaves no login in
        // MMKV.
        assertFalse(act.isFinishing)
        assertNull(mmkv.decodeString("userId"))
    }

    @Test
    fun unagreedTermsOrMalformedPhoneSendNothing() {
        val act = loginScreen("1380013")
        act.tv_send.performClick()
        // A seven-digit phone fails the format check before any request, which is why the server
        // holds no code for it below.
        assertEquals(act.getString(R.string.error_phone_format), ShadowToast.getTextOfLatestToast())
        assertNull(server.control("sms?phone=1380013&codeType=0"))

        // Now the phone is valid and a code is filled, but the protocol box was never clicked, so
        // the next click is stopped by the terms check and no user is created.
        act.et_phone.setText("13800138002")
        act.et_code.setText("123456")
        act.tv_next.performClick()
        assertEquals("请确定阅读并同意用户协议及隐私政策", ShadowToast.getTextOfLatestToast())
        assertTrue(server.users.isEmpty())
    }

    @Test
    fun weChatLoginWithoutWeChatInstalledSendsNothing() {
        val act = loginScreen("")
        act.tv_wechat.performClick()
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun phoneBoundToAWeChatAccountLogsThatAccountIn() {
        // Builds the intent the WeChat path hands to the binding screen: openId, unionId and a
        // WeChatInfo carrying a nick.
        val intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), BindPhoneActivity::class.java)
                .putExtra("openId", "wx-open-1").putExtra("unionId", "wx-union-1")
                .putExtra("wxData", WeChatInfo("wx-open-1").apply { nick = "微信用户" })
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java, intent).setup().get()
        bind.findViewById<android.widget.EditText>(R.id.et_phone).setText("13800138003")
        bind.findViewById<android.view.View>(R.id.tv_next).performClick()
        // peek leaves the intent queued, so nextStartedActivity on the next line can still take
        // it.
        waitUntil("the code page") { shadowOf(bind).peekNextStartedActivity() != null }
        val next = shadowOf(bind).nextStartedActivity
        assertEquals(ValidCodeActivity::class.java.name, next.component!!.className)

        // The started intent is reused unchanged, so ValidCodeActivity receives whatever extras
        // BindPhoneActivity put into it.
        val valid = Robolectric.buildActivity(ValidCodeActivity::class.java, next).setup().get()
        // The binding flow asks for codeType 5, not 0 as on the login screen, so the code is read
        // under that type.
        valid.findViewById<android.widget.EditText>(R.id.et_code).setText(server.control("sms?phone=13800138003&codeType=5"))
        valid.findViewById<android.view.View>(R.id.tv_next).performClick()
        waitUntil("the login") { valid.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(valid).resultCode)
        val user = server.users.values.single()
        // The only user on the server carries the openId, which ties the bound phone to the WeChat
        // account.
        assertEquals("wx-open-1", user.openId)
        assertEquals(user.id, mmkv.decodeString("userId"))
    }

    @Test
    fun aLoginReplacedElsewhereOpensTheLoginDialog() {
        val act = loginScreen("13800138004")
        act.et_code.setText(sendCode(act, "13800138004"))
        act.tv_protocol_agree.performClick()
        act.tv_next.performClick()
        waitUntil("the login") { act.isFinishing }
        // Logging the same user in again on the server is expected to make the token stored by the
        // first login stale for the next request.
        server.login(server.users.values.single())

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A plain user/detail request passes through a RespSubscriber bound to home; onSuccess is
        // empty because only the reaction to the refused token is checked.
        applySchedulers(ApiUrls.apiService.post("user/detail", mapOf("id" to mmkv.decodeString("userId")!!).toRequestBody()))
                .subscribe(object : RespSubscriber<JsonObject>(home) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {}
                })
        // That reaction is a LoadingDialogFragment added under the tag "lod", whose msg argument
        // carries the server's text.
        waitUntil("the login dialog") { home.supportFragmentManager.findFragmentByTag("lod") != null }
        val dialog = home.supportFragmentManager.findFragmentByTag("lod") as LoadingDialogFragment
        assertEquals("您的账号已在其他设备登录", dialog.arguments!!.getString("msg"))
        // Clicking tv_right must start LoginActivity from home.
        dialog.view!!.findViewById<android.view.View>(R.id.tv_right).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun aChosenAreaCodeIsUsedAndOnlyNeedsEightDigits() {
        // Eight digits, which the test expects to pass once a chosen prefix is set.
        val act = loginScreen("81234567")
        act.tv_prefix.performClick()
        // The prefix click starts the picker for a result; its intent is replayed into a real
        // SelectCountryCodeActivity.
        val request = shadowOf(act).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectCountryCodeActivity::class.java, request.intent).setup().get()
        val list = picker.findViewById<me.yokeyword.indexablerv.IndexableLayout>(R.id.indexableLayout).getChildAt(0) as android.support.v7.widget.RecyclerView
        // The list has no children until it is measured and laid out; 20000 pixels of height
        // leaves room for the Japan row to be created.
        list.measure(0, 0); list.layout(0, 0, 1080, 20000)
        (0 until list.childCount).map { list.getChildAt(it) as android.widget.TextView }.first { it.text == "日本 +81" }.performClick()
        assertTrue(picker.isFinishing)
        // receiveResult hands the picker's result back to the login screen, which is how tv_prefix
        // becomes +81.
        shadowOf(act).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("+81", act.tv_prefix.text.toString())
        // sendCode passes only if the server records a code under the bare eight-digit phone.
        sendCode(act, "81234567")
    }
}
