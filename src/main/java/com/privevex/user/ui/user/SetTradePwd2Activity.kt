/*
 * Sets a trade password through one PasswordInputEdt used twice: first to type the password, then
 * to confirm it. The step field moves from 0 to 1 after the first full entry and never goes back.
 * A matching second entry posts the user id and the password, encrypted by ViewUtils.encrypt, to
 * wallet/bindBank. On success the activity returns RESULT_OK and closes.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.mvp.BaseView
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.view.PasswordInputEdt
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_set_trade_pwd.*

class SetTradePwd2Activity : TitleActivity() {

    // Read lazily, so MMKV is only asked when the request is built in updateSetting.
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    // 0 while the first entry is typed, 1 for every later confirmation attempt.
    private var step = 0
    private var firstPwd = ""
    private var secondPwd = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_trade_pwd)
        setTitle(getString(R.string.user_set_trade_pwd))

        et_code.setOnInputOverListener(object :
            PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(pwd: String?) {
                when (step) {
                    0 -> {
                        // The field is cleared and reused, so this copy is the only record of the
                        // first entry.
                        firstPwd = pwd.toString()
                        tv_tip.text = "请再次填写以确认"
                        et_code.clear()
                        step = 1
                    }
                    1 -> {
                        secondPwd = pwd.toString()
                        // On a mismatch step stays 1 and firstPwd is kept, so the user retypes
                        // only the confirmation, not both entries.
                        if (firstPwd != secondPwd) {
                            Toast.makeText(this@SetTradePwd2Activity, "两次密码不一致，请重新输入", Toast.LENGTH_SHORT)
                                .show()
                            et_code.clear()
                        } else {
                            updateSetting()
                        }
                    }
                }
            }

            override fun onInputChanged(pwd: String?) {
            }

        })

        changeUI()
    }

    private fun changeUI() {
        //隐藏点点
        ViewUtils.hide(ll_dot)
        ViewUtils.hide(ll)
    }


    // At this point secondPwd equals firstPwd, so sending either gives the same value.
    private fun updateSetting() {
        showProgress()
        ViewUtils.defaultScheduler(
            ApiUrls.apiService
                .post(
                    "wallet/bindBank", mapOf(
                        "userId" to userId,
                        "payPwd" to ViewUtils.encrypt(secondPwd)
                    ).toRequestBody()
                )
        )
            .subscribe(
                BindBankCallback(
                    true,
                    this,
                    this,
                    this
                )
            )
    }


    private class BindBankCallback(
        private val shouldHandle: Boolean, private val view: BaseView?,
        baseView: BaseView, private val activity: SetTradePwd2Activity
    ) : RespSubscriber<JsonObject>(baseView) {
        /**
         * The response body is ignored. RESULT_OK tells the calling screen the password was set.
         */
        override fun onSuccess(resp: JsonObject?, message: String?) {
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }

        /**
         * Always true here, because the activity passes true when it builds the callback.
         */
        override fun showToast(): Boolean = shouldHandle

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

}
