/*
 * Shows one replace-car order and keeps the screen in step with its numeric state. The order
 * arrives as the intent extra "data". changeFragment picks the content fragment and refreshUI sets
 * the title and right button; checkOrder re-runs both whenever it fetches a fresh order. Trip
 * events from CApplication and reconnects from NettyClient update or reload the order, each
 * filtered by order id. Cancelling goes through getCancelInfo, a confirm dialog and a cancel
 * activity whose RESULT_OK with request code 0 triggers a reload.
 */
package com.privevex.user.ui.replace_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.text.TextUtils
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.JsonExt
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.utils.ViewUtils.applyIoMain
import cn.zmyf.netty.ConnectState
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMMessage
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.application.CApplication
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.Order
import com.privevex.user.ui.common.dialog.PayDialog
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.ui.express_car.ComplaintActivity
import com.privevex.user.ui.replace_car.fragments.RCTripFinishedFragment
import com.privevex.user.ui.replace_car.fragments.RCTripCanceledFragment
import com.privevex.user.ui.replace_car.fragments.RCTripDetailFragment
import com.privevex.user.ui.replace_car.fragments.TripFinishedFragment
import com.privevex.user.ui.user.EmptyEmergencyContactActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class RCOrderDetailActivity : BaseActivity(),
    OnConnectListener, EMMessageListener, TripListener {

    /**
     * Starts false and is set only by getEmergencyContact. Once a non-empty contact list has been
     * seen, later successful payments skip the lookup.
     */
    private var hasSetContact = false

    /**
     * The current order. checkOrder replaces it whole, while trip callbacks and refreshState
     * change its state in place. The default instance lasts only until onCreate reads the intent
     * extra.
     */
    private var order = Order()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replace_order_detail)
        // Registered here and removed in onDestroy.
        NettyClient.getInstance().addConnectListener(this)
        // The handler reads order at click time, so it follows later reloads. Finished and
        // canceled states (8, 9, 15, 20–22) open a complaint with request code 2, and only when
        // driverId is non-empty. Every other state starts the cancel flow. onActivityResult
        // reloads only for request code 0, so returning from the complaint screen does not
        // refresh.
        rightView.setOnClickListener {
            when (order.state) {
                8, 9, 15, 20, 21, 22 -> {
                    if (order.driverId.isNullOrEmpty().not()) {
                        val driverId = order.driverId ?: ""
                        val orderId = order.orderId ?: ""
                        startActivityForResult<ComplaintActivity>(2, "driverId" to driverId, "orderId" to orderId)
                    }
                }
                else -> getCancelInfo()
            }
        }
        findViewById<TextView>(R.id.tv_call_phone).setOnClickListener {
            ViewUtils.callPhone(this, order.driverInfo?.phone)
        }
        // A Kotlin cast to a non-null type, so this throws when the extra is absent or is not an
        // Order.
        order = intent.getSerializableExtra("data") as Order
        (application as? CApplication)?.addTripListener(this)

        // The fragment and the toolbar are both built from the same freshly read order.
        changeFragment()

        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first.
        refreshChatCount()
    }

    private fun refreshUI() {
        // Hidden first so that states matching no branch keep it hidden. This covers 10–14, 16–19
        // and a null state. Each branch then shows it where needed.
        ViewUtils.invisibleView(rightView)
        when (order.state) {
            0, 2 -> {
                rightView.text = ""
                ViewUtils.visibleView(rightView)
                // Parses ridingTimeLate at once, then getDriverWaitingTime re-parses with the
                // server's beginTravelTime when that answer arrives.
                order.parseTime(order.ridingTimeLate)
                getDriverWaitingTime()
                title = ""
            }

            1 -> {
                title = ""
                // The pay dialog opens each time refreshUI runs while the state is 1, including
                // after a reload.
                showPayDialog()
            }
            3, 4, 5 -> {
                rightView.text = ""
                ViewUtils.visibleView(rightView)
                title = ""
            }
            6, 7 -> {
                ViewUtils.invisibleView(rightView)
                title = ""
            }
            8, 9 -> {
                title = ""
                rightView.text = ""
                ViewUtils.visibleView(rightView)
            }
            15, 20, 21, 22 -> {
                title = ""
                // Canceled orders show the button only when driver info exists. The click handler
                // itself checks driverId instead.
                if (order.driverInfo != null) {
                    ViewUtils.visibleView(rightView)
                    rightView.text = ""
                } else {
                    ViewUtils.invisibleView(rightView)
                }
            }
        }

        // Runs for every state; it returns early when there is no driver.
        refreshDriverInfo()
    }

    private fun refreshDriverInfo() {
        if (order.driverInfo == null) {
            return
        }
        // substring(0, 1) keeps only the first character of the name, which requires a non-empty
        // name.
        findViewById<TextView>(R.id.tv_name).text = "${order.driverInfo?.driverName?.substring(0, 1)}"

        findViewById<TextView>(R.id.tv_car_info).text = order.driverInfo?.vehicleNo

        // The pattern ##0.0 asks for one decimal digit.
        findViewById<TextView>(R.id.tv_service_info).text = ViewUtils.formatNumber(order.driverInfo?.avgServiceScore, "##0.0")

        // driverInfo was checked for null at the top of this method.
        findViewById<SimpleDraweeView>(R.id.img_driver_level).setImageURI(order.driverInfo!!.rankImgUrl)

        val orderHint = String.format(
            "",
            order.driverInfo?.orderCount
        )
        findViewById<TextView>(R.id.tv_orderNum).text = "$orderHint  ${order.driverInfo?.licenseDate}"
    }

    private fun changeFragment() {
        // Canceled states 20–22 get RCTripCanceledFragment with the tag bar hidden. Finished
        // states 8, 9 and 15 get RCTripFinishedFragment when isEvaluate is 0. Otherwise they get
        // TripFinishedFragment and a card-style tag bar. All remaining states get
        // RCTripDetailFragment with the tag bar hidden.
        val fragment = when (order.state) {
            20, 21, 22 -> {
                ViewUtils.goneView(findViewById<RelativeLayout>(R.id.rl_tag))
                RCTripCanceledFragment()
            }
            8, 9, 15 -> {
                if (order.isEvaluate == 0) {
                    RCTripFinishedFragment()
                } else {
                    val rl_tag = findViewById<RelativeLayout>(R.id.rl_tag)
                    // The cast requires rl_tag's parent to be a RelativeLayout. Margins of 12dp
                    // and an elevation of 4 give it the card look.
                    val params = rl_tag.layoutParams as RelativeLayout.LayoutParams
                    params.leftMargin = dip(12)
                    params.rightMargin = dip(12)
                    params.topMargin = dip(12)
                    ViewCompat.setElevation(rl_tag, 4f)

                    TripFinishedFragment()
                }
            }
            else -> {
                ViewUtils.goneView(findViewById<RelativeLayout>(R.id.rl_tag))
                RCTripDetailFragment()
            }
        }

        // The fragment receives the order as it is at this call; later in-place state changes
        // reach it only through another changeFragment.
        fragment.withArguments(
            "data" to order
        )
        fragment.userVisibleHint = true
        // replace with tag "content" keeps exactly one fragment in fl_container, so each call
        // swaps out the previous one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, fragment, "content")
            .commit()
    }

    /**
     * Posts the order id, using an empty string when it is null. A non-null response replaces the
     * whole order and rebuilds the fragment and toolbar in that order. A null response changes
     * nothing.
     */
    private fun checkOrder() {
        ApiUrls.apiService
            .post(
                "od/userOrder/getOrderInfo",
                mapOf(
                    "orderId" to (order.orderId ?: "")
                ).toRequestBody()
            )
            .applyIoMain()
            .subscribe(object : ResponseSubscriber<Order>(this) {
                override fun shouldHandleError(): Boolean {
                    return true
                }

                override fun onSuccess(resp: Order?, msg: String?) {
                    if (resp != null) {
                        this@RCOrderDetailActivity.order = resp
                        changeFragment()
                        refreshUI()
                    }
                }

                override fun showError(code: Int, msg: String) {
                    super.showError(code, msg)
                }
            })
    }

    /**
     * Only updates the order's parsed time from beginTravelTime; it does not redraw the toolbar or
     * the fragment.
     */
    private fun getDriverWaitingTime() {
        ApiUrls.apiService
            .post(
                "od/userOrder/getWaitTime",
                mapOf(
                    "orderId" to (order.orderId ?: "")
                ).toRequestBody()
            )
            .applyIoMain()
            .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                override fun shouldHandleError(): Boolean {
                    return false
                }

                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    if (resp != null) {
                        val timeString = JsonExt.getString(resp, "beginTravelTime")
                        order.parseTime(timeString)
                    }
                }

                override fun showError(code: Int, msg: String) {
                    super.showError(code, msg)
                }
            })
    }

    /**
     * Shows a non-cancelable loading indicator and asks the server for the cancellation fee, with
     * isCancelDriver "0". A fee above zero leads to RCCancelOrder2Activity; zero or less leads to
     * RCCancelOrder1Activity. Both use request code 0, so a RESULT_OK return reloads the order.
     */
    fun getCancelInfo() {
        showLoading(cancelable = false)
        ApiUrls.apiService
            .post(
                "od/userOrder/imputedCancelMoney",
                mapOf(
                    "orderId" to (order.orderId ?: ""),
                    "isCancelDriver" to "0"
                ).toRequestBody()
            )
            .applyIoMain()
            .subscribe(object : ResponseSubscriber<Double>(this) {
                override fun shouldHandleError(): Boolean {
                    return true
                }

                override fun onSuccess(resp: Double?, msg: String?) {
                    if (resp != null) {
                        val money = resp
                        val confirmDialog = ConfirmDialog()
                        if (money > 0) {
                            val moneyString = ViewUtils.formatNumber(money)
                            // The prefix before ￥ is ten characters, so index 10 is ￥ and 11 +
                            // moneyString.length reaches the end of the amount. For "5.00" that
                            // gives 10 to 15.
                            val msg = SpanBuilder(
                                "当前取消订单需要收取￥${moneyString}作为服务费，您确定要取消该订单吗？"
                            ).setColor(
                                this@RCOrderDetailActivity,
                                10,
                                11 + moneyString.length,
                                R.color.deep_red
                            ).build()

                            confirmDialog.withArguments(
                                "msg" to msg,
                                "left" to "",
                                "right" to ""
                            )
                        } else {
                            // With no fee, only state 2 gets a message; every other state passes
                            // an empty one.
                            val msg = when (order.state) {
                                2 -> "平台正在为您匹配优质司机，您确认要取消吗?"
                                else -> ""
                            }
                            confirmDialog.withArguments(
                                "msg" to msg,
                                "left" to "",
                                "right" to ""
                            )
                        }
                        // Code 1 means confirm. money is the fee captured from this response, so
                        // the fee decides which cancel screen opens.
                        confirmDialog.setCallback { code, _ ->
                            if (code == 1) {
                                if (money > 0) {
                                    startActivityForResult(
                                        Intent(this@RCOrderDetailActivity, RCCancelOrder2Activity::class.java).putExtra("id", order.orderId),
                                        0
                                    )
                                } else {
                                    startActivityForResult(
                                        Intent(this@RCOrderDetailActivity, RCCancelOrder1Activity::class.java).putExtra("id", order.orderId),
                                        0
                                    )
                                }
                            }
                        }
                        confirmDialog.show(supportFragmentManager, "")
                    }
                }

                override fun showError(code: Int, msg: String) {
                    super.showError(code, msg)
                }
            })
    }

    private fun showPayDialog() {
        val payDialog = PayDialog()
        payDialog.withArguments(
            "money" to order.money,
            "orderNo" to order.orderNo
        )
        // Code 1 sets state 2 locally without a server fetch. refreshUI then shows the cancel
        // button and fetches the wait time, and the emergency-contact check follows if it has not
        // yet succeeded. Code -1 shows a toast and closes the screen. Any other code does nothing.
        payDialog.setCallback { code, _ ->
            when (code) {
                1 -> {
                    order.state = 2
                    refreshUI()
                    if (hasSetContact.not()) {
                        getEmergencyContact()
                    }
                }

                -1 -> {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        payDialog.show(supportFragmentManager, "")
    }

    private fun getEmergencyContact() {
        // Reads from MMKV's default instance. A missing or empty user id skips the request before
        // any loading indicator appears.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            return
        }
        showLoading(cancelable = false)
        ApiUrls.apiService
            .post(
                "userEmergencyContact/list",
                mapOf("userId" to userId)
                    .toRequestBody()
            )
            .applyIoMain()
            .subscribe(object : ResponseSubscriber<ArrayList<*>>(this) {
                override fun shouldHandleError(): Boolean {
                    return true
                }

                override fun onSuccess(
                    resp: ArrayList<*>?,
                    msg: String?
                ) {
                    // A null or empty list counts as no contact and opens
                    // EmptyEmergencyContactActivity. A non-empty list stops future checks.
                    hasSetContact = resp != null && resp.isNotEmpty()
                    if (hasSetContact.not()) {
                        startActivity(Intent(this@RCOrderDetailActivity, EmptyEmergencyContactActivity::class.java))
                    }
                }

                override fun showError(code: Int, msg: String) {
                    super.showError(code, msg)
                }
            })
    }

    /**
     * State 20 falls in changeFragment's canceled branch, so this shows RCTripCanceledFragment and
     * hides the tag bar.
     */
    fun startTrip() {
        order.state = 20
        changeFragment()
        refreshUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cancel screens, which use request code 0, trigger a reload, and only when they
        // report RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            showLoading()
            checkOrder()
        }
    }

    private fun isSameOrderId(orderId1: String?, orderId2: String?): Boolean {
        // TextUtils.equals is true when both ids are null as well as when both match.
        return TextUtils.equals(orderId1, orderId2)
    }

    /**
     * Events for other orders are ignored; a matching one reloads the whole order from the server.
     */
    override fun changeTrip(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        checkOrder()
    }

    override fun onArriveStartAddress(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        // The state guard skips a repeated event. These handlers set the state locally and call
        // only refreshUI, so the current fragment stays in place.
        if (order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    override fun passengerInCar(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        if (order.state != 5) {
            order.state = 5
            refreshUI()
        }
    }

    override fun finishTrip(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        if (order.state != 6) {
            order.state = 6
            refreshUI()
        }
    }

    override fun paySuccess(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        if (order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
    }

    override fun onDriverResponse(orderId: String) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        // The local state 8 is overwritten when checkOrder's response replaces the order, and that
        // reload also rebuilds the fragment.
        if (order.state != 8) {
            order.state = 8
            checkOrder()
        }
    }

    override fun orderCanceled(orderId: String, code: Int) {
        if (isSameOrderId(order.orderId, orderId).not()) {
            return
        }
        ViewUtils.log(this, "------->${orderId}----->${order.orderId}")
        if (orderId == order.orderId) {
            showCanceledDialog(code)
        }
    }

    /**
     * The parameter is not used; it reloads the current order by its own id.
     */
    fun getOrderDetail(orderId: String) {
        checkOrder()
    }

    fun refreshState(state: Int?) {
        // A null state matches no branch in refreshUI, so the right button ends up hidden.
        order.state = state
        refreshUI()
    }

    private fun showCanceledDialog(code: Int) {
        // Codes 120, 220 and 420 mean no driver accepted and the system cancelled, and 19 means
        // the driver cancelled. Every other code is reported as a platform cancellation.
        val msg = when (code) {
            120, 220, 420 -> "暂无司机接单，系统已自动取消该订单！"
            19 -> "司机已取消该订单！行程已结束!"
            else -> "平台已取消该订单！行程已结束!"
        }
        val confirmDialog = ConfirmDialog()
        confirmDialog.withArguments(
            "hideLeft" to true,
            "msg" to msg,
            "cancelable" to false
        )
        confirmDialog.setCallback { code, _ ->
            if (code == 1) {
                // Confirming closes every open RCOrderDetailActivity in CApplication.mActivities,
                // including this one.
                for (activity in CApplication.mActivities) {
                    if (activity is RCOrderDetailActivity) {
                        activity.finish()
                    }
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        confirmDialog.show(supportFragmentManager, "")
    }

    ///////////////////////////////////////////////////////////////////////////
    // 聊天相关
    ///////////////////////////////////////////////////////////////////////////
    private fun refreshChatCount() {
        // A null state counts as 0, so only states 8 and up return early.
        val state = order.state ?: 0
        if (state >= 8) {
            return
        }
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // runOnUiThread moves the refresh onto the main thread whichever thread delivers the
        // messages.
        runOnUiThread {
            refreshChatCount()
        }
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {

    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {

    }

    ///////////////////////////////////////////////////////////////////////////
    // 连接状态改变
    ///////////////////////////////////////////////////////////////////////////
    override fun onConnectStateChanged(state: ConnectState?) {
        // Each transition to CONNECTED fetches the order again, so state changes made while
        // disconnected show up.
        if (state == ConnectState.CONNECTED) {
            checkOrder()
        }
    }

    override fun onDestroy() {
        // Both listeners added in onCreate are removed before the activity is torn down.
        NettyClient.getInstance().removeConnectListener(this)
        (application as? CApplication)?.removeTripListener(this)
        super.onDestroy()
    }
}
