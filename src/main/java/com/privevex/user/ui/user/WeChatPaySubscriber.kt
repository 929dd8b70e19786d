/*
 * Turns the pay/wechatPay response into a PayInfo with Gson and hands it to PayUtil.weChatPay.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privevex.user.models.PayInfo
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.PayUtil

class WeChatPaySubscriber(private val handleError: Boolean, private val view: BaseView?,
                          baseView: BaseView) : RespSubscriber<JsonObject>(baseView) {
    override fun showToast(): Boolean {
        return handleError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        resp?.let {
            // The whole response object is mapped, so its field names must match PayInfo's fields;
            // a null body skips the payment without any notice.
            val info = Gson().fromJson<PayInfo>(it, object : TypeToken<PayInfo>() {}.type)
            PayUtil.weChatPay(info)
        }
    }
}
