package com.privevex.user.ui.replace_car

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.visible
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_reason_form.*
import com.privevex.user.ui.common.reasonForm

/**
 * Cancels an order (RCOrderDetailActivity, request 0, extra "id" = orderId; extra "mode" "ec" or "tc"
 * for the express and taxi detail screens, designated driver without it) with a reason and an
 * optional remark; RESULT_OK once the server has cancelled it.
 */
open class RCCancelOrder1Activity : TitleActivity() {
    protected val orderId by lazy { intent.getStringExtra("id") ?: "" }
    protected val mode by lazy { intent.getStringExtra("mode") ?: "od" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reasonForm("取消订单", R.array.cancel_reasons, "确认取消") { cancel(it) }
    }

    private fun cancel(reason: String) {
        val params = mapOf("orderId" to orderId, "reason" to reason, "reasonMark" to et_remark.text.toString().trim())
        showLoading()
        ApiUrls.apiService.post("$mode/userOrder/cancelOrder", params.toRequestBody()).applySchedulers()
            .subscribe(object : RespSubscriber<Any>(this) {
                override fun onSuccess(data: Any?, msg: String?) {
                    setResult(RESULT_OK)
                    finish()
                }
            })
    }
}

/** The same, after showing the fee the cancel costs now (it is then paid on the order's detail screen). */
class RCCancelOrder2Activity : RCCancelOrder1Activity() {
    // The taxi server answers the fee as a String.

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiUrls.apiService.post("$mode/userOrder/imputedCancelMoney", mapOf("orderId" to orderId, "isCancelDriver" to "0").toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<String>(this) {
                override fun onSuccess(data: String?, msg: String?) {
                    tv_fee.visible()
                    tv_fee.text = "取消需支付¥${data.orEmpty()}，请在订单详情中支付"
                }
            })
    }
}
