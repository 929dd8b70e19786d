/*
 * Finishes binding a phone to a WeChat login. It shows where the code went, allows a new code only
 * after a 60-second countdown, and posts the typed code with the WeChat ids and profile to
 * user/auth. The intent extras are read lazily, and missing strings become empty.
 * SendCodeSubscriber and LoginSubscriber take the replies. The companion exposes the private timer
 * and loginSuccess to them, and loginSuccess stores the phone before asking for user/detail.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.WeChatInfo
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_valid_code.*

/**
 * Enters the SMS code sent to the phone being bound to a WeChat login, then logs in with it.
 */
class ValidCodeActivity : TitleActivity() {

    private val phone by lazy { intent.getStringExtra("phone") ?: "" }
    private val areaNo by lazy { intent.getStringExtra("areaNo") ?: "" }
    private val openId by lazy { intent.getStringExtra("openId") ?: "" }
    private val unionId by lazy { intent.getStringExtra("unionId") ?: "" }
    private val wxData by lazy { intent.getParcelableExtra<WeChatInfo>("wxData") }

    // Lazy, so the timer is built on first use after setContentView and its callbacks find the
    // views. It ticks once a second for 60 s; with 42500 ms left it shows 42.
    private val timer by lazy {
        object : CountDownTimer(60000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                tv_get_code.text = getString(R.string.str_resend_after, millisUntilFinished / 1000)
            }

            override fun onFinish() {
                tv_get_code.isEnabled = true
                tv_get_code.text = getString(R.string.str_get_code)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_code)
        setTitle(getString(R.string.str_bind_phone))
        tv_phone.text = getString(R.string.str_code_sent_to, areaNo, phone)
        // The button starts disabled with the countdown already running, so a new code can be
        // requested only after 60 s.
        tv_get_code.isEnabled = false
        timer.start()
        tv_get_code.setOnClickListener {
            showLoading()
            applySchedulers(ApiUrls.apiService.post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to areaNo, "codeType" to "5")))
                    .subscribe(SendCodeSubscriber(true, this, this, this))
        }
        tv_next.setOnClickListener {
            val code = et_code.text.toString()
            if (code.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_code_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showLoading()
            // A null wxData sends empty nickName, avatar and gender.
            val params = mapOf("phone" to phone, "areaNo" to areaNo, "code" to code, "openId" to openId, "unionId" to unionId,
                    "nickName" to (wxData?.nick ?: ""), "avatar" to (wxData?.head ?: ""), "gender" to (wxData?.gender ?: ""))
            applySchedulers(ApiUrls.apiService.post("user/auth", params)).subscribe(LoginSubscriber(true, this, this, this, phone))
        }
    }

    override fun onDestroy() {
        // Cancelled before teardown so no tick or finish touches the views of a closed screen.
        timer.cancel()
        super.onDestroy()
    }

    companion object {
        fun countDownTimer(activity: ValidCodeActivity): CountDownTimer = activity.timer

        /** Fetches and keeps the new login's details, then reports RESULT_OK. */
        fun loginSuccess(activity: ValidCodeActivity, id: String, phone: String) {
            MMKV.defaultMMKV().encode("userPhone", phone)
            applySchedulers(ApiUrls.apiService.post("user/detail", mapOf("id" to id).toRequestBody()))
                    .subscribe(object : RespSubscriber<JsonObject>(activity) {
                        override fun onSuccess(resp: JsonObject?, msg: String?) {
                            // A null detail skips saving but still closes with RESULT_OK.
                            resp?.let { LoginActivity.saveUserDetail(it) }
                            activity.setResult(Activity.RESULT_OK)
                            activity.finish()
                        }
                    })
        }
    }
}
