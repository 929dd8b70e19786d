/*
 * Tapping the pay password row requests wallet/home and hands the reply to PayPasswordSubscriber.
 * The bank card and emergency contact rows open their screens for a result. The contact list is
 * requested on start and again whenever EmergencyContactActivity returns RESULT_OK, and
 * EmergencyContactSubscriber receives each reply. tradePwd and hasEmergencyContact are public and
 * are set through their setters.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.privevex.user.api.ApiUrls
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_safe_center.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * The safety settings: the pay (trade) password (set it, or verify and change it), the bank card
 * (then FinishSettingActivity) and the emergency contact state (tv_emergency_contact1, filled by
 * EmergencyContactSubscriber).
 */
class SafeCenterActivity : TitleActivity() {
    /** The wallet's payPwd from the server: empty while none is set. */
    var tradePwd = ""
    var hasEmergencyContact = false

    fun setPayPwd(pwd: String) {
        tradePwd = pwd
    }

    fun setEmergencyContact(has: Boolean) {
        hasEmergencyContact = has
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safe_center)
        title = "安全中心"
        // The wallet is fetched on each tap, not at start, so the password state is read as it is
        // at that moment.
        tv_trade_pwd.setOnClickListener {
            showLoading()
            ApiUrls.apiService.post("wallet/home", mapOf("id" to MMKV.defaultMMKV().decodeString("userId")).toRequestBody())
                .applySchedulers().subscribe(PayPwdSubscriber(true, this, this, this))
        }
        tv_bank_card.setOnClickListener { startActivityForResult<BindBankCardActivity>(1) }
        rl_emergency_contact.setOnClickListener { startActivityForResult<EmergencyContactActivity>(2) }
        getEmergencyContacts()
    }

    private fun getEmergencyContacts() {
        ApiUrls.apiService.post("userEmergencyContact/list", mapOf("userId" to MMKV.defaultMMKV().decodeString("userId")).toRequestBody())
            .applySchedulers().subscribe(EmergencyContactSubscriber(true, this, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the bank card binding; a successful binding goes on to
        // FinishSettingActivity with type 1. Request 2 reloads the contact state.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) startActivity<FinishSettingActivity>("type" to 1)
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) getEmergencyContacts()
    }
}
