/*
 * Binds a phone number to a WeChat sign-in by checking the number against the chosen area code,
 * asking the server to send an SMS code, and then opening ValidCodeActivity. The area code starts
 * as the China code and can be changed through SelectCountryCodeActivity (request 0).
 * ValidCodeActivity is started with request 1, and when it returns OK this screen also returns OK
 * and closes. The WeChat values from the launching intent are passed on to ValidCodeActivity
 * unchanged.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.ViewUtils

import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.RxTextView
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.models.WeChatInfo
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_bind_phone.*

class BindPhoneActivity : TitleActivity() {

    // Read from the launching intent on first access, and null if the extra is absent.
    private val openId: String? by lazy {
        intent.getStringExtra("openId")
    }

    private val unionId: String? by lazy {
        intent.getStringExtra("unionId")
    }

    private val wxData: WeChatInfo? by lazy {
        intent.getParcelableExtra<WeChatInfo>("wxData")
    }

    // Sent to the server as "areaNo". It is set in onCreate before any click can happen, so
    // validation can compare it with the China code.
    private var prefix: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        setTitle(getString(R.string.str_bind_phone))

        prefix = getString(R.string.str_china_code)

        tv_prefix.setOnClickListener {
            val intent = Intent(this@BindPhoneActivity, SelectCountryCodeActivity::class.java)
            startActivityForResult(intent, 0)
        }

        tv_next.setOnClickListener {
            sendValidCode()
        }


        // Keeps the next button enabled only while the field has text. Because the initial value
        // is skipped, the layout decides the button's state until the first edit.
        ViewUtils.addToLifecycle(ViewUtils.toMainThread(RxTextView.textChangeEvents(et_phone)
                .skipInitialValue()).subscribe {
            tv_next.isEnabled = !it.text().isNullOrEmpty()
        }, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0: SelectCountryCodeActivity, 1: ValidCodeActivity
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                if (data != null) {
                    prefix = data.getStringExtra("code")
                    tv_prefix.text =
                            getString(R.string.str_country_code, prefix)
                }
            } else if (requestCode == 1) {
                // The code was verified, so success is passed back to whoever opened this screen.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun sendValidCode() {
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        // The China code gets the full ViewUtils check, while other codes only need 8 or more
        // characters, so "1234567" is rejected and "12345678" passes.
        if (prefix == getString(R.string.str_china_code)) {
            if (!ViewUtils.isValidPhone(phone)) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // The loading indicator is shown before the request, which goes to SendSmsSubscriber.
        showLoading()
        ViewUtils.applySchedulers(ApiUrls.apiService.post("smsRecord/sendSms", mapOf("phone" to phone, "areaNo" to prefix, "codeType" to "5")))
                .subscribe(SendSmsSubscriber(true, this@BindPhoneActivity,this@BindPhoneActivity, this@BindPhoneActivity, phone))
    }

    // On success it opens ValidCodeActivity with request code 1, so onActivityResult can finish
    // this screen. As a nested class, it reads the activity's private fields.
    class SendSmsSubscriber(private val handleErrors: Boolean, private val view: BaseView, base: BaseView, val activity: BindPhoneActivity, private val phone: String) : ResponseSubscriber<Any>(base) {
        override fun onSuccess(json: Any?, message: String?) {
            val jsonObject = json as JsonObject?
            activity.startActivityForResult(Intent(activity, ValidCodeActivity::class.java).putExtra("phone", phone).putExtra("areaNo", activity.prefix)
                    .putExtra("openId", activity.openId).putExtra("unionId", activity.unionId).putExtra("wxData", activity.wxData), 1)
        }

        override fun shouldHandleError() = handleErrors

        override fun showError(code: Int, message: String) {
            super.showError(code, message)
        }
    }
}
