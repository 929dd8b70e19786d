/*
 * Collects an area-code prefix, a phone number and the last 8 ID-card digits, checks them locally,
 * and then posts them to the server. On success it opens SetNewPhoneActivity with request code 1.
 * When that screen returns OK, this activity finishes with OK as well. The prefix field is shared
 * by onCreate, onActivityResult and next(), and its value decides which phone-format rule next()
 * applies.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.bindToOwner
import cn.kt.baselib.utils.isPhoneNumber
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_valid_old_phone.*
import org.jetbrains.anko.startActivityForResult

/**
 * 验证旧手机号
 */
class ValidOldPhoneActivity : TitleActivity() {

    /**
     * This value is sent as areaNo. It is replaced when the country picker returns, and it is
     * compared with the China code string to choose the phone check.
     */
    private var prefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_old_phone)
        setTitle("确认旧手机号")
        // The prefix defaults to the China code, so the isPhoneNumber check applies until the user
        // picks another country.
        prefix = getString(R.string.str_china_code)
        // Request code 0 marks the country-picker result in onActivityResult.
        tv_prefix.setOnClickListener {
            startActivityForResult<SelectCountryCodeActivity>(0)
        }

        tv_next.setOnClickListener {
            next()
        }

        // skipInitialValue stops check from running on the initial emission, so each later edit
        // re-evaluates the Next button. bindToOwner ties the subscription to this activity.
        bindToOwner(et_phone.afterTextChangeEvents().skipInitialValue().subscribe { check() }, this)
        bindToOwner(et_id_card.afterTextChangeEvents().skipInitialValue().subscribe { check() }, this)
        // The button starts disabled because check only runs after an edit.
        tv_next.isEnabled = false
    }


    private fun check() {
        val phone = et_phone.text.toString().trim()
        val idCard = et_id_card.text.toString().trim()
        // This only tests that both fields are non-empty. For example, a 4-character ID entry
        // enables the button, but next() then rejects it as shorter than 8.
        tv_next.isEnabled = phone.isNotEmpty() && idCard.isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                if (data != null) {
                    // This assumes the picker always sets a "code" extra; if it is missing, the !!
                    // throws.
                    prefix = data.getStringExtra("code")!!
                    tv_prefix.text = getString(R.string.str_country_code, prefix)
                }
            }else if (requestCode == 1){
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * 点击下一步
     */
    private fun next() {
        // The phone is used untrimmed, so surrounding spaces count toward the length and are sent
        // to the server.
        val phone = et_phone.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(R.string.error_phone_empty), Toast.LENGTH_SHORT).show()
            return
        }
        if (prefix == getString(R.string.str_china_code)) {
            if (!isPhoneNumber(phone)) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        } else {
            // For other area codes the only rule is a minimum of 8 characters: 7 characters are
            // rejected and 8 pass.
            if (phone.length < 8) {
                Toast.makeText(this, getString(R.string.error_phone_format), Toast.LENGTH_SHORT).show()
                return
            }
        }

        val idCard = et_id_card.text.toString().trim()
        if (idCard.isEmpty()) {
            Toast.makeText(this, "身份证后8位不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // Eight or more characters are accepted, and a longer entry is sent exactly as typed.
        if (idCard.length < 8) {
            Toast.makeText(this, "请输入身份证后8位", Toast.LENGTH_SHORT).show()
            return
        }
        showLoading()
        // The server checks the phone, ID digits and area number together. The subscriber gets the
        // activity so it can launch the next screen.
        ApiUrls.apiService.post("user/queryByPhoneAndIdCard",
                mapOf("idCard" to idCard, "phone" to phone, "areaNo" to prefix))
                .applySchedulers()
                .subscribe(OldPhoneCheckSubscriber(true, this,this, this, phone))
    }

    class OldPhoneCheckSubscriber(
            private val handleError: Boolean,
            private val view: BaseView,
            baseView: BaseView,
            private val activity: ValidOldPhoneActivity, private val phone: String)
        : RespSubscriber<JsonPrimitive>(baseView) {
        /**
         * This returns the flag passed in at construction; next() passes true.
         */
        override fun showToast(): Boolean {
            return handleError
        }

        override fun onSuccess(primitive: JsonPrimitive?, msg: String?) {
            // A null payload on success opens nothing, so the user stays on this screen.
            primitive?.let {
                it.asString
                // Request code 1 sends the later result to the finish branch in onActivityResult.
                activity.startActivityForResult<SetNewPhoneActivity>(1)
            }
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
