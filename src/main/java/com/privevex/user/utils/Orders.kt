package com.privevex.user.utils

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.net.DataSubscriber
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.formatNumber
import com.privevex.user.api.ApiUrls
import com.privevex.user.dialog.ConfirmDialog
import org.jetbrains.anko.support.v4.withArguments

/**
 * The user's cancel of an order: shows [fee] ({m}/userOrder/imputedCancelMoney's answer) for
 * confirmation, then cancels with [api] ({m}/userOrder/cancelOrder). [confirmed] runs when the user
 * agrees, [cancelled] once the server cancelled it.
 */
fun BaseFragment.confirmCancel(api: String, fee: Any?, orderId: String, confirmed: () -> Unit = {}, cancelled: () -> Unit) {
    val money = fee.toString().toDoubleOrNull() ?: 0.0
    val dialog = ConfirmDialog()
    dialog.withArguments("msg" to if (money > 0) "当前取消订单需要收取¥${money.formatNumber()}违约金，确定取消吗？" else "确定取消订单吗？")
    dialog.setCallback { button, _ ->
        if (button != 1) return@setCallback
        confirmed()
        ApiUrls.apiService.post(api, mapOf("orderId" to orderId).toRequestBody()).defaultScheduler()
            .subscribe(object : DataSubscriber<Any>(true, this) {
                override fun onSuccess(data: Any?) = cancelled()
            })
    }
    dialog.show(childFragmentManager, "cancel")
}
