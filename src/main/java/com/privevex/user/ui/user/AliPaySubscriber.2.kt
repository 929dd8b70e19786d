package com.privevex.user.ui.user

import cn.kt.baselib.utils.getString
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.PayUtil

class AliPaySubscriber(
    private val shouldHandle: Boolean,
    private val baseView: BaseView,
    view: BaseView,
    private val activity: InvoiceDetailActivity
) : RespSubscriber<JsonObject>(view) {
    override fun onSuccess(t: JsonObject?, info: String?) {
        t?.run {
            val orderInfo = getString("orderInfo")
            PayUtil.instance.aliPay(activity, orderInfo)
        }
    }

    override fun showToast() = shouldHandle

    override fun onError(code: Int, message: String) {
        super.onError(code, message)
    }
}
