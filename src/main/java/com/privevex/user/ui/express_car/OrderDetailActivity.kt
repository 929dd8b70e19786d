/*
 * Shows one ride order passed in the launching intent and keeps the screen in step with the
 * order's numeric state. Each state picks a content fragment and a set of visible driver, waiting
 * and action views. State changes come from three places: trip events through the application's
 * trip listener, server reloads after reconnects or some events, and local actions such as paying
 * or cancelling. A top sheet opens after the first layout and tells the finished or canceled
 * fragment when it collapses or expands. The socket and trip listeners are added in onCreate and
 * removed in onDestroy.
 */
package com.privevex.user.ui.express_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.ViewUtils
import cn.zmyf.netty.NettyClient
import cn.zmyf.netty.OnConnectListener
import cn.zmyf.netty.State
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMMessage
import com.privevex.user.api.ApiUrls
import com.privevex.user.application.CApplication
import com.privevex.user.behavior.SheetBehavior
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.Order
import com.privevex.user.ui.ChatActivity
import com.privevex.user.ui.common.dialog.PayDialog
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.ui.express_car.address.TripDetailFragment
import com.privevex.user.ui.express_car.address.TripCanceledFragment
import com.privevex.user.ui.express_car.address.TripFinishedFragment
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_order_detail.*
import org.jetbrains.anko.support.v4.withArguments

/**
 * The activity is its own connect, chat message and trip listener. Each trip callback first checks
 * that the event's order id matches the order on screen.
 */
class OrderDetailActivity : TitleActivity(), OnConnectListener, EMMessageListener, TripListener {
    /**
     * Starts as an empty Order and is replaced from the intent extra "data" in onCreate. Every
     * handler reads and changes this one instance, so its state drives both refreshUI and
     * changeFragment.
     */
    internal var order = Order()
    /**
     * Built on first use from fl_top, so it must not be touched before setContentView has inflated
     * the layout.
     */
    private val sheetBehavior
            by lazy {
                SheetBehavior.from(fl_top)
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        // Paired with removeConnectListener in onDestroy, so the client stops calling back after
        // the activity is gone.
        NettyClient.getInstance().addConnectListener(this)
        // Expanding has to wait for the first layout pass, when fl_top has a measured height. The
        // listener then removes itself, so later layouts don't reopen the sheet after the user
        // collapses it.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            // Only the two settled states are handled; while dragging or settling, the arrow icon
            // stays as it was. The fragment tagged "content" gets 1 when the sheet collapses and 0
            // when it expands. A TripDetailFragment is never told.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        tv_panel.setImageResource(R.mipmap.arrow_down_black)
                        val fragment = supportFragmentManager.findFragmentByTag("content")
                        when (fragment) {
                            is TripFinishedFragment -> fragment.onSheetChange(1)
                            is TripCanceledFragment -> fragment.onSheetChange(1)
                        }
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        tv_panel.setImageResource(R.mipmap.arrow_up_black)

                        val fragment = supportFragmentManager.findFragmentByTag("content")
                        when (fragment) {
                            is TripFinishedFragment -> fragment.onSheetChange(0)
                            is TripCanceledFragment -> fragment.onSheetChange(0)
                        }
                    }
                }
            }
        })
        // States 8, 9, 15, 20, 21 and 22 are the ones changeFragment shows as finished or
        // canceled. For these, the button opens a complaint against the driver, but only when a
        // driver id exists. For any other state, it asks the server for the cancellation fee.
        tv_right.setOnClickListener {
            when (order.state) {
                8, 9, 15, 20, 21, 22 -> {
                    if (!order.driverId.isNullOrEmpty()) {
                        startActivityForResult(Intent(this@OrderDetailActivity, ComplaintActivity::class.java).putExtra("driverId", order.driverId).putExtra("orderId", order.orderId), 2)
                    }
                }
                else -> getCancelInfo()
            }
        }

        // The cast throws if the intent has no Order under "data". The click listeners above read
        // order only when clicked, so they see this value.
        order = intent.getSerializableExtra("data") as Order
        // The empty listeners make these views clickable, so taps on them are absorbed instead of
        // reaching the views underneath.
        ll.setOnClickListener { }
        fl_top.setOnClickListener { }
        // A sheet that is dragging or settling ignores the tap, because only the two settled
        // states are matched.
        tv_panel.setOnClickListener {
            when (sheetBehavior.state) {
                BottomSheetBehavior.STATE_COLLAPSED -> sheetBehavior.expand()
                BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.collapsed()
            }
        }

        tv_chat.setOnClickListener {
            // Nothing happens when the driver has no chat id.
            val easemobId = order.driverInfo?.easemobId ?: ""
            if (easemobId.isEmpty()) return@setOnClickListener
            startActivity(Intent(this, ChatActivity::class.java).putExtra("", easemobId))
        }

        tv_call_phone.setOnClickListener {
            // A masked number on the order comes first. Otherwise the driver's own phone is
            // dialled, with "+" and the area code in front when one is set. For example, area code
            // 44 and phone 7700900000 give +447700900000.
            if (order.secretPhone.isNullOrEmpty()) {
                val phone = order.driverInfo?.phone ?: ""
                if (phone.isEmpty())
                    return@setOnClickListener
                val areaNo = order.driverInfo?.areaNo
                if (areaNo.isNullOrEmpty())
                    ViewUtils.callPhone(this, phone)
                else
                    ViewUtils.callPhone(this, "+$areaNo$phone")
            } else {
                ViewUtils.callPhone(this, order.secretPhone ?: "")
            }
        }

        // The trip events that drive the state callbacks below only arrive when the application is
        // a CApplication.
        if (application is CApplication) {
            (application as CApplication).addTripListener(this)
        }
        // The fragment is chosen before refreshUI, and both read order.state. For state 1,
        // refreshUI also opens the pay dialog.
        changeFragment()
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        refreshChatCount()
    }

    /**
     * First resets the shared views to a baseline: driver card shown, waiting panel and no-driver
     * label hidden, action button invisible. Then it adjusts them for the state, so it is safe to
     * call again after any change. An unknown or null state keeps the baseline. tv_price, tv_chat
     * and tv_call_phone are not part of the reset, so once hidden they stay hidden.
     */
    internal fun refreshUI() {
        ViewUtils.hide(rl_driver_info)
        ViewUtils.invisible(tv_right)
        ViewUtils.hide(rl_wait_driver)
        ViewUtils.show(rl_driver_info)
        ViewUtils.hide(tv_no_driver)
        when (order.state) {
            // Every call while the state is 1 opens a new pay dialog.
            1 -> {
                title = ""
                ViewUtils.hide(rl_driver_info)
                showPayDialog()
            }
            // A waiting order shows the latest pickup time and asks the server for the driver's
            // wait time.
            2, 0 -> {
                tv_right.text = ""
                ViewUtils.show(tv_right)
                ViewUtils.show(rl_wait_driver)
                val time = order.parseTime(order.ridingTimeLate)
                tv_last_time.text = "$time"
                ViewUtils.hide(rl_driver_info)
                getDriverWaitingTime()
                title = ""
            }
            3, 4, 5 -> {
                tv_right.text = ""
                ViewUtils.show(tv_right)
                title = ""
            }
            6, 7 -> {
                ViewUtils.invisible(tv_right)
                title = ""
            }
            8, 9 -> {
                ViewUtils.hide(tv_price)
                title = ""
                tv_right.text = ""
                ViewUtils.show(tv_right)
                ViewUtils.hide(tv_chat)
                ViewUtils.hide(tv_call_phone)
            }
            // With a driver assigned, the complaint button is offered. Without one, the driver
            // card gives way to the no-driver label.
            20, 21, 22, 15 -> {
                title = ""
                if (order.driverInfo != null) {
                    ViewUtils.hide(tv_chat)
                    ViewUtils.hide(tv_call_phone)
                    ViewUtils.show(tv_right)
                    tv_right.text = ""
                } else {
                    ViewUtils.invisible(tv_right)
                    ViewUtils.hide(rl_driver_info)
                    ViewUtils.show(tv_no_driver)
                    ViewUtils.hide(tv_chat)
                    ViewUtils.hide(tv_call_phone)
                }
            }
        }
        // Runs after the state branch. It changes nothing when no driver is assigned.
        refreshDriverInfo()
        // Appointment orders show both the service fee and the distance; other orders show only
        // the fee.
        tv_booking_info.text = if (order.isAppointmentOrder == 1) {
            "" + ViewUtils.formatNumber(order.appointmentServiceFee) + "" + ViewUtils.formatNumber(order.appointmentServiceKm) + ""
        } else {
            "" + ViewUtils.formatNumber(order.appointmentServiceFee) + ""
        }
        tv_time.text = "${order.parseTime()} ${order.serviceName}"
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress

        // Only the last character of the price text gets color_33 and size 14. For a text of
        // length 5, the span covers index 4 up to 5.
        val money: String = ViewUtils.formatNumber(order.money).toString() + ""
        tv_price.text = SpanBuilder(money)
                .setForegroundColor(this, money.length - 1, money.length, R.color.color_33)
                .setSize(money.length - 1, money.length, 14)
                .build()
        if (order.mark.isNullOrEmpty())
            ViewUtils.hide(tv_remark)
        else {
            ViewUtils.show(tv_remark)
            tv_remark.text = order.mark
        }
    }

    /**
     * Also refreshes the chat badge, so assigning a driver updates the count.
     */
    private fun refreshDriverInfo() {
        if (order.driverInfo == null) {
            return
        }
        refreshChatCount()
        tv_name.text = order.driverInfo?.driverName + "" + order.driverInfo?.vehicleNo
        tv_car_info.text = order.driverInfo?.operatorName
        tv_service_info.text = String.format("", order.driverInfo?.avgServiceScore, order.driverInfo?.orderCount)
    }

    /**
     * States 20–22 give TripCanceledFragment, states 8, 9 and 15 give TripFinishedFragment, and
     * anything else, null included, gives TripDetailFragment. A new instance is made on every
     * call, so it always carries the current order. It is stored under the tag the sheet callback
     * looks up.
     */
    internal fun changeFragment() {
        val fragment: Fragment = when (order.state) {
            20, 21, 22 -> {
                TripCanceledFragment()
            }
            8, 9, 15 -> TripFinishedFragment()
            else -> TripDetailFragment()
        }

        fragment.let {
            // The order goes in under "data". commit() only schedules the replace, so a lookup
            // right after this can still find the old fragment.
            it.withArguments("data" to order)
            it.userVisibleHint = true
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_container, it, "content").commit()
        }
    }

    /**
     * Reloads the order by id, sending an empty id when the order has none. finishTrip,
     * changeTrip, reconnects and a returning activity all depend on this request to update the
     * screen.
     */
    private fun getOrderDetail() {
        val flowable = ApiUrls.instance.apiService
                .post("ec/userOrder/getOrderInfo",
                        mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
        ViewUtils.applySchedulers(flowable)
                .subscribe(OrderInfoSubscriber(true, this, this, this))
    }

    private fun getDriverWaitingTime() {
        val flowable = ApiUrls.instance.apiService
                .post("ec/userOrder/getWaitTime",
                        mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
        ViewUtils.applySchedulers(flowable)
                .subscribe(WaitTimeSubscriber(false, this, this, this))
    }

    /**
     * The loading indicator can't be dismissed while the fee is calculated. isCancelDriver is sent
     * as "0", and CancelMoneySubscriber handles the reply.
     */
    private fun getCancelInfo() {
        showLoading(cancelable = false)
        val flowable = ApiUrls.instance.apiService
                .post("ec/userOrder/imputedCancelMoney",
                        mapOf("orderId" to (order.orderId ?: "")
                                , "isCancelDriver" to "0").toRequestBody())
        ViewUtils.applySchedulers(flowable)
                .subscribe(CancelMoneySubscriber(true, this, this, this))
    }

    /**
     * Result 1 marks the order as waiting (state 2), redraws, and fetches emergency contacts
     * unless hasSetContact is set. Result -1 shows a toast and closes the screen. Other results
     * are ignored.
     */
    private fun showPayDialog() {
        val dialog = PayDialog()
        dialog.withArguments(
                "money" to order.money,
                "orderNo" to order.orderNo
        )
        dialog.setCallback { which, _ ->
            when (which) {
                1 -> {
                    order.state = 2
                    refreshUI()
                    if (!hasSetContact)
                        getEmergencyContact()
                }
                -1 -> {
                    Toast.makeText(this@OrderDetailActivity, "", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        dialog.show(supportFragmentManager, "")
    }

    /**
     * Read only in the pay dialog callback here; nothing in this class sets it to true.
     */
    internal var hasSetContact = false

    /**
     * With no stored user id it returns before showLoading, so no loading indicator is left open.
     */
    private fun getEmergencyContact() {
        val uid = MMKV.defaultMMKV().decodeString("userId")
        if (uid.isNullOrEmpty()) return
        showLoading(cancelable = false)
        val flowable = ApiUrls.instance.apiService.post("userEmergencyContact/list", mapOf("userId" to uid).toRequestBody())
        ViewUtils.applySchedulers(flowable).subscribe(
                EmergencyContactSubscriber(true, this, this, this))
    }

    /**
     * The cancellation fee is paid: the order shows as cancelled by the user.
     */
    fun onCancelFeePaid() {
        // State 20 makes changeFragment pick TripCanceledFragment and refreshUI use the canceled
        // layout.
        order.state = 20
        changeFragment()
        refreshUI()
    }

    /**
     * TextUtils.equals is true when both ids are null or both have the same text. A null order id
     * never matches a real event id.
     */
    private fun isSameOrder(now: String?, orderId: String?): Boolean {
        return TextUtils.equals(now, orderId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with RESULT_OK reloads the order.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            showLoading()
            getOrderDetail()
        }
    }

    /**
     * Unlike the state-setting callbacks below, this one reloads from the server instead of
     * setting a state locally.
     */
    override fun changeTrip(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return
        getOrderDetail()
    }

    /**
     * States 4–7 all map to TripDetailFragment, so these callbacks redraw views without swapping
     * the fragment. A repeated event changes nothing.
     */
    override fun onArriveStartAddress(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return
        if (order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return
        if (order.state != 5) {
            order.state = 5
            refreshUI()
        }
    }

    override fun onDriverResponse(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return
        if (order.state != 6) {
            order.state = 6
            refreshUI()
        }
    }

    override fun paySuccess(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return
        if (order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    override fun whenCancelPay(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return

    }

    /**
     * State 8 is set locally but not drawn; the screen waits for the reload. The guard stops
     * repeated finish events from sending repeated requests.
     */
    override fun finishTrip(orderId: String) {
        if (!isSameOrder(order.orderId, orderId))
            return
        if (order.state != 8) {
            order.state = 8
            getOrderDetail()
        }
    }

    /**
     * Past the guard, the ids are equal, so the when branch always opens the canceled dialog.
     */
    override fun orderCanceled(orderId: String, code: Int) {
        if (!isSameOrder(order.orderId, orderId))
            return
        ViewUtils.log(this@OrderDetailActivity, "------->" + orderId + "----->" + order.orderId)
        when (orderId) {
            order.orderId -> showCanceledDialog(code)
        }
    }

    /**
     * Unlike the other callbacks, this one redraws even if the state is already 7.
     */
    override fun startTrip(orderId: String) {
        if (isSameOrder(order.orderId, orderId)) refreshState(7)
    }

    /**
     * A null state leaves refreshUI at its baseline, and refreshChatCount treats it as 0.
     */
    fun refreshState(state: Int?) {
        order.state = state
        refreshUI()
    }

    /**
     * Codes 120, 220 and 420 share one message, 19 has its own, and any other code gets the
     * default. The dialog can't be dismissed and has no left button. Confirming returns RESULT_OK
     * and closes the screen.
     */
    private fun showCanceledDialog(reason: Int) {
        val msg = when (reason) {
            120, 220, 420 -> "\u6682\u65e0\u53f8\u673a\u63a5\u5355\uff0c\u7cfb\u7edf\u5df2\u81ea\u52a8\u53d6\u6d88\u8be5\u8ba2\u5355\uff01"
            19 -> "\u53f8\u673a\u5df2\u53d6\u6d88\u8be5\u8ba2\u5355\uff01\u884c\u7a0b\u5df2\u7ed3\u675f!"
            else -> "\u5e73\u53f0\u5df2\u53d6\u6d88\u8be5\u8ba2\u5355\uff01\u884c\u7a0b\u5df2\u7ed3\u675f!"
        }
        val confirmDialog = ConfirmDialog()
        confirmDialog.withArguments(
                "hideLeft" to true,
                "msg" to msg,
                "cancelable" to false
        )
        confirmDialog.setCallback { which, _ ->
            if (which == 1) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        confirmDialog.show(supportFragmentManager, "")
    }

    /**
     * States 8 and above hide the unread badge.
     */
    private fun refreshChatCount() {
        if ((order.state ?: 0) >= 8) {
            ViewUtils.invisible(tv_count)
            return
        }
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // Switches to the UI thread before touching the badge view.
        runOnUiThread { refreshChatCount() }
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
    }

    /**
     * Each time the socket reports CONNECTED, the order is reloaded from the server, so the screen
     * shows the server's state and not only the events pushed to it.
     */
    override fun onConnectStateChanged(state: State?) {
        if (state == State.CONNECTED) {
            getOrderDetail()
        }
    }

    override fun onDestroy() {
        // Removes both registrations before super.onDestroy, so no trip or connect callback
        // reaches the destroyed activity.
        NettyClient.getInstance().removeConnectListener(this)
        if (application is CApplication) {
            (application as CApplication).removeTripListener(this)
        }
        super.onDestroy()
    }
}
