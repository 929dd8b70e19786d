package com.privevex.user.ui.express_car

import android.content.Intent
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.Order
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.replace_car.RCCancelOrder1Activity
import com.privevex.user.ui.replace_car.RCCancelOrder2Activity
import com.privevex.user.ui.user.EmptyEmergencyContactActivity
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.jetbrains.anko.support.v4.withArguments

// The express detail screen's subscribers, each built as (handleError, this, this, this) by OrderDetailActivity.

/** ec/userOrder/getOrderInfo: the order as it is now, its fragment and texts. */
class OrderInfoSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val act: OrderDetailActivity) : RespSubscriber<Order>(baseView) {
    override fun showToast() = handleError
    override fun onSuccess(data: Order?, msg: String?) {
        act.order = data ?: return
        act.changeFragment()
        act.refreshUI()
    }
}

/** ec/userOrder/getWaitTime: while searching, the time the search began shows as the last time. */
class WaitTimeSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val act: OrderDetailActivity) : RespSubscriber<JsonObject>(baseView) {
    override fun showToast() = handleError
    override fun onSuccess(data: JsonObject?, msg: String?) {
        val waitTime = data?.get("waitTime")?.takeUnless { it.isJsonNull }?.asString ?: return
        act.tv_last_time.text = act.order.parseTime(waitTime)
    }
}

/** ec/userOrder/imputedCancelMoney: confirms the fee, then the cancel screen (with the fee when there is one), request 0. */
class CancelMoneySubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val act: OrderDetailActivity) : RespSubscriber<Double>(baseView) {
    override fun showToast() = handleError
    override fun onSuccess(data: Double?, msg: String?) {
        val money = data ?: 0.0
        val text = if (money > 0) "当前取消订单需要收取￥${ViewUtils.formatNumber(money)}作为服务费，您确定要取消该订单吗？"
        else "平台正在为您匹配优质司机，您确认要取消吗?"
        ConfirmDialog().withArguments("msg" to text).apply {
            setCallback { code, _ ->
                if (code != 1) return@setCallback
                val screen = if (money > 0) RCCancelOrder2Activity::class.java else RCCancelOrder1Activity::class.java
                act.startActivityForResult(Intent(act, screen).putExtra("id", act.order.orderId).putExtra("mode", "ec"), 0)
            }
        }.show(act.supportFragmentManager, "cancel")
    }
}

/** userEmergencyContact/list after a prepayment: with no contact yet, the screen offering to add one. */
class EmergencyContactSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val act: OrderDetailActivity) : RespSubscriber<ArrayList<*>>(baseView) {
    override fun showToast() = handleError
    override fun onSuccess(data: ArrayList<*>?, msg: String?) {
        act.hasSetContact = !data.isNullOrEmpty()
        if (!act.hasSetContact) act.startActivity(Intent(act, EmptyEmergencyContactActivity::class.java))
    }
}
