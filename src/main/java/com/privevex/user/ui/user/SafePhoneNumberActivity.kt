/*
 * Shows and changes the privacy phone number protection setting, whose last known state is kept in
 * MMKV under "openSecretPhone". On create the stored value picks the button label, with 1 (also
 * the default) meaning protection is on, so the button offers to turn it off. A tap posts the user
 * id to safeZone/openSecretPhone, and SecretPhoneCallback writes the server's returned state back
 * to MMKV and relabels the button.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.mvp.BaseView
import cn.kt.baselib.utils.ViewUtils
import com.google.gson.JsonPrimitive
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_safe_phone_number.*

class SafePhoneNumberActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_phone_number)
        setTitle("隐私号码保护")

        // A missing key reads as 1, so a fresh install shows protection as on and offers "关闭保护".
        if (MMKV.defaultMMKV().decodeInt("openSecretPhone", 1) == 1) {
            tv_action.text = "关闭保护"
        } else {
            tv_action.text = "开启保护"
        }

        tv_action.setOnClickListener {
            openSecretPhone()
        }
    }

    // Only the user id is sent, with no wanted state, so the button label follows whatever state
    // the server returns, not what was tapped.
    private fun openSecretPhone() {
        showProgress()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ViewUtils.defaultScheduler(
            ApiUrls.apiService
                .post(
                    "safeZone/openSecretPhone", mapOf(
                        "userId" to userId
                    ).toRequestBody()
                )
        )
            .subscribe(SecretPhoneCallback(
                true,
                this,
                this,
                this
            ))
    }

    // Nested and not inner, so it reaches the button only through the activity passed to it.
    private class SecretPhoneCallback(
        private val shouldHandle: Boolean, private val view: BaseView?,
        baseView: BaseView, private val activity: SafePhoneNumberActivity
    ) : RespSubscriber<JsonPrimitive>(baseView) {
        override fun onSuccess(state: JsonPrimitive?, message: String?) {
            // Stores the state returned by the server; 0 means protection is off
            state?.run {
                // Saving the state here keeps the label chosen in the next onCreate in line with
                // the server.
                MMKV.defaultMMKV().encode("openSecretPhone", asInt)
                if (asInt == 0) {
                    activity.tv_action.text = "开启保护"
                } else {
                    activity.tv_action.text = "关闭保护"
                }
            }
        }

        /**
         * The activity always passes true, so RespSubscriber is told to show toasts for this
         * request.
         */
        override fun showToast(): Boolean = shouldHandle

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
