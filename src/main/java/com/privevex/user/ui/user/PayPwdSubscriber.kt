/*
 * Handles the pay-password lookup response for SafeCenterActivity. It passes the returned payPwd
 * to the activity and caches any bank-card details in the default MMKV store. It then starts
 * either the trade-password check or the set-password screen for a result. A null result does none
 * of this, so no screen opens.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.getString
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivityForResult

class PayPwdSubscriber(private val handleErrors: Boolean, private val view: BaseView, baseView: BaseView, private val activity: SafeCenterActivity): ResponseSubscriber<JsonObject>(baseView) {
    override fun shouldHandleError(): Boolean = handleErrors

    override fun onSuccess(res: JsonObject?, message: String?) {
        if(res != null){
            val payPwd = res.getString("payPwd")
            activity.setPayPwd(payPwd)
            // The three bank fields are read only when cardNo is present in the response.
            if(res.has("cardNo")) {
                val cardNo = res.getString("cardNo")
                val bankName = res.getString("bankName")
                val ownerName = res.getString("ownerName")
                // Each encode overwrites any value cached earlier under the same key.
                MMKV.defaultMMKV().encode("bankCard", cardNo)
                MMKV.defaultMMKV().encode("bankName", bankName)
                MMKV.defaultMMKV().encode("bankCardUserName", ownerName)
            }
            // The branch reads activity.tradePwd after setPayPwd has run. Request codes 3
            // (validate) and 5 (set) let the activity tell the two returned results apart.
            if (activity.tradePwd.isNotEmpty()) {
                activity.startActivityForResult<ValidTradePwdActivity>(3)
            } else {
                activity.startActivityForResult<SetTradePwd2Activity>(5)
            }
        }
    }

    override fun showError(code: Int, msg: String) {
        super.showError(code, msg)
    }

}
