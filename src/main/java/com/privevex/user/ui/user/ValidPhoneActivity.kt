/*
 * Reuses the SMS-code layout, taking the phone and area code from MMKV instead of the intent. The
 * typed code is not checked here; it travels on unchanged to the next screen.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.jetbrains.anko.startActivityForResult

/**
 * A forgotten pay password: an SMS code (code type = extra "type", 3) to the user's own phone, then
 * ResetTradePwdActivity with that "code" sets a new password; RESULT_OK once it is set.
 */
class ValidPhoneActivity : TitleActivity() {
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") ?: "" }
    /**
     * With no stored area code, 86 is used.
     */
    private val areaNo by lazy { MMKV.defaultMMKV().decodeString("userPhoneArea") ?: "86" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_code)
        title = "验证手机号"
        tv_phone.text = "+$areaNo $phone"
        tv_get_code.setOnClickListener {
            showLoading()
            ApiUrls.apiService.post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to areaNo,
                "codeType" to intent.getIntExtra("type", 3).toString()))
                .applySchedulers().subscribe(object : RespSubscriber<Any>(this) {
                    override fun onSuccess(resp: Any?, msg: String?) {
                        tv_get_code.isEnabled = false
                        tv_get_code.text = "已发送"
                        // After a send, the button stays disabled for 60 s. The ?. skips
                        // re-enabling if the view is no longer there.
                        tv_get_code.postDelayed({ tv_get_code?.isEnabled = true }, 60000L)
                    }
                })
        }
        tv_next.setOnClickListener {
            // Trimmed, so a code of only spaces counts as empty and just shows the toast.
            val code = et_code.text.toString().trim()
            if (code.isEmpty()) Toast.makeText(this, R.string.error_code_empty, Toast.LENGTH_SHORT).show()
            else startActivityForResult<ResetTradePwdActivity>(1, "code" to code)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1 is started here, so any RESULT_OK comes from ResetTradePwdActivity.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
