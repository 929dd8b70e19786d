/*
 * Receives the pay/aliPay response and, when a body is present, passes its orderInfo string
 * straight to PayUtil.aliPay together with the hosting activity, while handleError decides through
 * showToast whether error toasts appear.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.optString
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.PayUtil

/** Alipay order info from pay/aliPay handed to the SDK (purchases, invoice postage). */
class AliPaySubscriber(private val handleError: Boolean, private val view: BaseView?,
                       baseView: BaseView, private val activity: BaseActivity) : RespSubscriber<JsonObject>(baseView) {
    override fun showToast(): Boolean {
        return handleError
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(resp: JsonObject?, msg: String?) {
        // A null body is skipped silently, so no Alipay call is made.
        resp?.let {
            val info = it.optString("orderInfo")
            PayUtil.aliPay(activity, info)
        }
    }
}
