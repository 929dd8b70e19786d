/*
 * Takes the current trade password from a PasswordInputEdt and sends its MD5 hash, together with
 * the stored user id, to the server. On success it opens ResetTradePwdActivity and passes the
 * plain password as oldPwd. The forgot link opens ValidPhoneActivity instead. An OK result from
 * either child screen finishes this one with OK.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.md5
import cn.kt.baselib.view.PasswordInputEdt
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_valid_trade_pwd.*
import org.jetbrains.anko.startActivityForResult

/**
 * 验证交易密码
 */
class ValidTradePwdActivity : TitleActivity() {

    /**
     * The user id is read from the default MMKV store on first use, which is the first password
     * check.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_trade_pwd)
        setTitle(getString(R.string.str_trade_pwd))
        // Verification starts only when the widget reports that input is complete; intermediate
        // changes are ignored.
        et_code.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(pwd: String?) {
                // Kotlin's toString on a null pwd yields the text "null" rather than throwing.
                checkPwd(pwd.toString())
            }

            override fun onInputChanged(pwd: String?) {

            }
        })

        tv_forget_trade_pwd.setOnClickListener {
            startActivityForResult<ValidPhoneActivity>(3)
        }
        // Assigning flags replaces all existing paint flags, so anti-aliasing has to be turned
        // back on afterwards.
        tv_forget_trade_pwd.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_forget_trade_pwd.paint.isAntiAlias = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes 1 and 3 are handled the same way: any OK result ends this screen with OK.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * 检验交易密码
     */
    private fun checkPwd(pwd: String) {
        showLoading()
        // Only the MD5 of the password goes into this request.
        ApiUrls.apiService.post("wallet/checkPayPwd",
                mapOf("userId" to userId, "" to pwd.md5()).toRequestBody())
                .applySchedulers()
                .subscribe(TradePwdCheckSubscriber(true, this,this, this, pwd))

    }

    class TradePwdCheckSubscriber(
            private val handleError: Boolean,
            private val view: BaseView,
            baseView: BaseView,
            private val activity: ValidTradePwdActivity, private val pwd: String)
        : RespSubscriber<JsonObject>(baseView) {
        override fun showToast(): Boolean {
            return handleError
        }

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            // The response body is ignored. The unhashed password goes to the reset screen as
            // oldPwd with type 1.
            activity.startActivityForResult<ResetTradePwdActivity>(1, "type" to 1, "oldPwd" to pwd)
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

}
