/*
 * Collects a trade password twice in one PasswordInputEdt and submits it as either a reset or an
 * update. The step field drives onInputOver: the first completed entry is stored and the field
 * cleared, then the second is compared with it, and only a match enables finish. Clicking finish
 * then picks the request by the type extra.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.view.PasswordInputEdt
import com.privevex.user.api.ApiUrls
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_reset_trade_pwd.*
import okhttp3.ResponseBody

class ResetTradePwdActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val phone by lazy { MMKV.defaultMMKV().decodeString("userPhone") }
    private val prefix by lazy { MMKV.defaultMMKV().decodeString("userPhoneArea") }
    private val code by lazy { if(intent.hasExtra("code")) intent.getStringExtra("code") else "" }

    private val oldPwd by lazy { if(intent.hasExtra("oldPwd")) intent.getStringExtra("oldPwd") else "" }
    /**
     * Type 1 routes the finish click to updatePayPwd; any other value, including the default 0
     * when the extra is missing, goes to resetPayPwd.
     */
    private val type : Int by lazy { intent.getIntExtra("type", 0) }

    private var firstPwd : String = ""
    private var secondPwd : String = ""
    //0: 第一次输入，1：第二次确认
    private var step : Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_trade_pwd)
        setTitle("交易密码")

        et_code.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputChanged(pwd: String?) {
                // Dropping below six characters disables finish again; this listener never
                // re-enables it, only a matching confirmation in onInputOver does.
                if((pwd?.length ?: 0) < 6) {
                    ViewUtils.disable(tv_finish)
                }
            }

            override fun onInputOver(pwd: String?) {
                if(step == 0) {
                    firstPwd = pwd.toString()
                    tv_tip.text = "请再次填写以确认"
                    et_code.clear()
                    step = 1
                } else if(step == 1) {
                    secondPwd = pwd.toString()
                    // On a mismatch, step stays 1 and firstPwd is kept, so every retry is compared
                    // with the same first entry: 123456 then 654321 toasts and clears, then 123456
                    // enables finish.
                    if(firstPwd != secondPwd) {
                        Toast.makeText(this@ResetTradePwdActivity, "两次密码不一致，请重新输入", Toast.LENGTH_SHORT).show()
                        et_code.clear()
                        ViewUtils.disable(tv_finish)
                    } else {
                        ViewUtils.enable(tv_finish)
                    }
                }
            }
        })
        tv_finish.setOnClickListener {
            if(type == 1) {
                updatePayPwd()
            } else {
                resetPayPwd()
            }
        }
    }

    /**
     * Sends the encoded new password with the stored user id, phone, area number and the intent's
     * code, but no old password.
     */
    private fun resetPayPwd() {
        showDialog()
        // Only firstPwd is sent; finish is enabled only once secondPwd equals it.
        val flowable : Flowable<ResponseBody> = ApiUrls.instance.apiService.post("safeZone/resetPayPwd", mapOf("userId" to userId,
            "phone" to phone, "areaNo" to prefix, "payPwd" to ViewUtils.encode(firstPwd), "code" to code).toRequestBody())
        ViewUtils.applySchedulers(flowable)
            .subscribe(ResetPayPwdCallback(true, this, this, this))
    }

    private fun updatePayPwd() {
        showDialog()
        // Unlike resetPayPwd, this sends no phone or code; the old password from the intent and
        // the new one both go through ViewUtils.encode.
        val flowable : Flowable<ResponseBody> = ApiUrls.instance.apiService.post("safeZone/updatePayPwd", mapOf("userId" to userId,
            "newPayPwd" to ViewUtils.encode(firstPwd), "payPwd" to ViewUtils.encode(oldPwd)).toRequestBody())
        ViewUtils.applySchedulers(flowable)
            .subscribe(UpdatePayPwdCallback(true, this, this, this))
    }

}
