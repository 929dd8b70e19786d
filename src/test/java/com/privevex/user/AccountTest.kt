/*
 * Robolectric tests of the account screens against the stub server from ServerTest. Each test logs
 * in a user, opens a screen, drives its views and waits with waitUntil for the asynchronous
 * request. It then checks the server-side user record and the MMKV keys the app keeps. Helpers
 * follow started intents into built activities and answer the photo picker with a temp file, so
 * the upload flows run without a camera or gallery.
 */
package com.privevex.user

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.SelectPhotoDialog
import com.privevex.user.application.LoginConflictHandler
import com.privevex.user.broadcast.ForegroundBroadcastReceiver
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.ui.LauncherActivity
import com.privevex.user.ui.MainActivity
import com.privevex.user.ui.user.*
import com.yqtravel.user.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountTest : ServerTest() {

    /** The screen [from] started (for a result or not), built. */
    private inline fun <reified T : Activity> follow(from: Activity): T {
        // nextStartedActivity consumes the intent, so each started screen can be followed only
        // once. If nothing was started, the test fails on the null intent.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        // setup runs create, start and resume, and passing the intent gives the screen its extras.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    private fun <T : Activity> open(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /** Answers the photo picker [view] opens with a new file. */
    private fun pickPhoto(act: Activity, view: View, name: String): File {
        // The click must come first so the picker intent is queued. The temp file is given content
        // so its length can later be compared with what the server stored.
        view.performClick()
        val file = File.createTempFile(name, ".jpg").apply { writeText("photo $name") }
        val pick = shadowOf(act).nextStartedActivity
        assertEquals(SelectPhotoDialog::class.java.name, pick.component!!.className)
        // receiveResult delivers the result to onActivityResult as if the picker had returned the
        // file path under SelectPhotoDialog.PATH.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra(SelectPhotoDialog.PATH, file.path))
        return file
    }

    private fun <T : View> View.at(id: Int) = findViewById<T>(id)
    private fun <T : View> Activity.at(id: Int) = findViewById<T>(id)

    @Test
    fun phoneChangeChecksTheIdDigitsThenTheNewPhonesCode() {
        // The stored idCard is Base64 of the full number, and its last eight digits are
        // "01011234", so the check below refuses "01011235" and accepts "01011234".
        val user = loginAs(server, "13900000001").apply { idCard = Base64.getEncoder().encodeToString("110101199001011234".toByteArray()) }
        val mine = open(MyPhoneActivity::class.java)
        // The phone is shown with country code 86 and its middle four digits masked.
        assertEquals("当前绑定手机号：86 139****0001", mine.at<TextView>(R.id.tv_phone).text.toString())
        mine.at<View>(R.id.tv_change_phone).performClick()
        val change = follow<ChangePhoneActivity>(mine)
        change.at<View>(R.id.tv_next).performClick()
        val valid = follow<ValidOldPhoneActivity>(change)
        valid.at<EditText>(R.id.et_phone).setText("13900000001")
        valid.at<EditText>(R.id.et_id_card).setText("01011235")
        valid.at<View>(R.id.tv_next).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "手机号或身份证号不正确" }
        // peek leaves the queue intact, and an empty queue shows the refusal kept the user on this
        // screen.
        assertNull(shadowOf(valid).peekNextStartedActivity())

        valid.at<EditText>(R.id.et_id_card).setText("01011234")
        valid.at<View>(R.id.tv_next).performClick()
        waitUntil("the new phone screen") { shadowOf(valid).peekNextStartedActivity() != null }
        val setNew = follow<SetNewPhoneActivity>(valid)
        // The new-phone form is a fragment tagged "phone", so its views are looked up from that
        // fragment's view.
        val dialog = setNew.supportFragmentManager.findFragmentByTag("phone")!!.view!!
        dialog.at<EditText>(R.id.et_phone).setText("13900000002")
        dialog.at<View>(R.id.tv_get_code).performClick()
        // The control endpoint returns the code sent for this phone and codeType, or null until
        // one has been sent.
        waitUntil("the code") { server.control("sms?phone=13900000002&codeType=2") != null }
        dialog.at<EditText>(R.id.et_code).setText(server.control("sms?phone=13900000002&codeType=2"))
        dialog.at<View>(R.id.tv_change_phone).performClick()
        waitUntil("the change") { setNew.isFinishing }

        // Both the server record and the locally stored userPhone must hold the new number.
        assertEquals("13900000002", user.phone)
        assertEquals("13900000002", mmkv.decodeString("userPhone"))
        assertEquals(Activity.RESULT_OK, shadowOf(setNew).resultCode)
    }

    @Test
    fun realNameUploadsBothPhotosAndIsShownMaskedAfterwards() {
        val user = loginAs(server, "13900000003")
        val act = open(RealNameAuthenticationActivity::class.java)
        act.at<EditText>(R.id.et_name).setText("张三")
        act.at<EditText>(R.id.et_id_card).setText("11010119900101123X")
        val front = pickPhoto(act, act.at(R.id.imageFrontView), "front")
        val back = pickPhoto(act, act.at(R.id.imageBackView), "back")
        act.at<View>(R.id.tv_next).performClick()
        waitUntil("the authentication") { act.isFinishing }

        fun uploaded(url: String) = server.control("file?name=" + url.substringAfterLast('/'))!!.toLong()
        // The stub server reports each stored file's size by name. Matching the temp files'
        // lengths shows both photos arrived whole and in front/back order.
        assertEquals(listOf(front.length(), back.length()), listOf(uploaded(user.idCardImgA), uploaded(user.idCardImgB)))
        assertEquals("11010119900101123X", String(Base64.getDecoder().decode(user.idCard)))
        val again = open(RealNameAuthenticationActivity::class.java)
        // When the screen is reopened, only the first name character and the first three and last
        // four ID characters show, and the name field is disabled.
        assertEquals("张*", again.at<EditText>(R.id.et_name).text.toString())
        assertEquals("110***********123X", again.at<EditText>(R.id.et_id_card).text.toString())
        assertFalse(again.at<EditText>(R.id.et_name).isEnabled)
    }

    @Test
    fun nicknameEditReachesTheServer() {
        val user = loginAs(server, "13900000004")
        val act = open(EditNickActivity::class.java)
        // The surrounding spaces are trimmed before saving, as the assertion on nickName shows.
        act.at<EditText>(R.id.et_content).setText(" 小明 ")
        act.at<View>(R.id.tv_next).performClick()
        waitUntil("the save") { act.isFinishing }
        assertEquals("小明", user.nickName)
    }

    @Test
    fun avatarAndGenderAreSavedAndShown() {
        val user = loginAs(server, "13900000005")
        val screen = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup()
        val act = screen.get()
        waitUntil("the profile") { act.userInfo != null }
        pickPhoto(act, act.at(R.id.ll_avatar), "head")
        // The test waits for both the server record and the screen's copy, so the screen has taken
        // up the new avatar.
        waitUntil("the avatar") { user.avatar.isNotEmpty() && act.userInfo!!.avatar == user.avatar }

        act.at<View>(R.id.tv_sex1).performClick()
        // Item 1 of the gender list is "女", as the next wait shows.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        waitUntil("the gender") { act.at<TextView>(R.id.tv_sex1).text == "女" }
        assertEquals("女", user.gender)
        // userHead is checked only after the screen has been paused.
        screen.pause()
        assertEquals(user.avatar, mmkv.decodeString("userHead"))
    }

    @Test
    fun unbindingWeChatClearsTheBinding() {
        val user = loginAs(server, "13900000006").apply { openId = "wx-open" }
        mmkv.encode("wx_openId", "wx-open")
        val act = open(BoundWeChatInfoActivity::class.java)
        act.at<View>(R.id.tv_right).performClick()
        waitUntil("the dialog") { act.supportFragmentManager.findFragmentByTag("cd") != null }
        (act.supportFragmentManager.findFragmentByTag("cd") as ConfirmDialog).view!!.at<View>(R.id.tv_right).performClick()
        waitUntil("the unbinding") { act.isFinishing }
        assertEquals("", user.openId)
        // Unbinding clears the server's openId and removes the local wx_openId key.
        assertNull(mmkv.decodeString("wx_openId"))
    }

    @Test
    fun privacyNumberTogglesOnTheServer() {
        val user = loginAs(server, "13900000007")
        val act = open(SafePhoneNumberActivity::class.java)
        val action = act.at<TextView>(R.id.tv_action)
        assertEquals("关闭保护", action.text)
        action.performClick()
        waitUntil("the switch") { action.text == "开启保护" }
        assertEquals(0, user.openSecretPhone)
        // With default 1, a missing key fails the assertion, so it passes only if 0 was actually
        // written.
        assertEquals(0, mmkv.decodeInt("openSecretPhone", 1))
    }

    @Test
    fun loginConflictShowsItsDialogAndLogsOut() {
        loginAs(server, "13900000008")
        val act = open(MainActivity::class.java)
        // Creating the handler is enough to show the conflict dialog, as the following wait shows.
        LoginConflictHandler(act)
        waitUntil("the dialog") { act.supportFragmentManager.findFragmentByTag("cd") != null }
        val dialog = (act.supportFragmentManager.findFragmentByTag("cd") as ConfirmDialog).view!!
        // The left button is hidden, so confirming is the only way out of the dialog.
        assertEquals(View.GONE, dialog.at<View>(R.id.tv_left).visibility)
        assertEquals("您的账号在其他设备登录，如不是本人操作，请尽快修改密码！已自动退出登录", dialog.at<TextView>(R.id.tv_content).text)
        dialog.at<View>(R.id.tv_right).performClick()

        assertNull(mmkv.decodeString("userId"))
        assertNull(mmkv.decodeString("token"))
        assertNull(mmkv.decodeString("userPhone"))
        // After the login keys are removed, the app starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun foregroundBroadcastWithNoTaskOpensTheLauncher() {
        val app = RuntimeEnvironment.getApplication()
        // The application is passed as a non-activity context, so the started launcher must carry
        // FLAG_ACTIVITY_NEW_TASK, which the last assertion checks.
        ForegroundBroadcastReceiver().onReceive(app, Intent())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
