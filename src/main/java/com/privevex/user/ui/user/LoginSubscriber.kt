/*
 * Saves the login result and continues the login flow: a non-null JSON body has its id, randomKey
 * and token read and each stored in the default MMKV store, then ValidCodeActivity.loginSuccess
 * gets the id and the constructor's phone. Whether errors are handled follows the handleError
 * flag.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.JsonExt
import com.google.gson.JsonObject
import com.privevex.user.api.ResponseSubscriber
import com.tencent.mmkv.MMKV

class LoginSubscriber (
    private val handleError: Boolean,
    private val view: BaseView,
    subscriberView: BaseView,
    private val activity: ValidCodeActivity,
    private val phone: String
) : ResponseSubscriber<JsonObject?>(subscriberView) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A null body returns silently, so nothing is stored and loginSuccess is not called.
        resp?.let {
            val id = JsonExt.optString(it, "id")
            val randomKey = JsonExt.optString(it, "randomKey")
            val token = JsonExt.optString(it, "token")
            MMKV.defaultMMKV().encode("userId", id)
            MMKV.defaultMMKV().encode("randomKey", randomKey)
            MMKV.defaultMMKV().encode("token", token)
            ValidCodeActivity.loginSuccess(activity, id, phone)
        }
    }

    override fun shouldHandleError(): Boolean {
        return handleError
    }

    override fun showError(code: Int, msg: String) {
        super.showError(code, msg)
    }
}
