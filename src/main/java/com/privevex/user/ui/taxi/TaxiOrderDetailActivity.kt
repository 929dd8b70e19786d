/*
 * Shows one taxi order's details: an Order read from the launching intent decides which content
 * fragment is shown and how the header, driver panel and fees are drawn. order.state changes from
 * three sources: trip push callbacks from the application, which set the state locally or refetch;
 * getOrderDetail, which replaces the whole order on reconnect, after a cancel screen returns OK,
 * on reassignment and on trip end; and the pay dialog. When a change may alter the fragment type,
 * changeFragment runs before refreshUI, because refreshUI only touches the activity's own views.
 * The listeners registered in onCreate are removed in onDestroy.
 */
package com.privevex.user.ui.taxi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.net.DataSubscriber
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.toMoney
import cn.kt.baselib.utils.visible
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
import com.privevex.user.ui.common.dialog.PayDialog
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.ui.express_car.ComplaintActivity
import com.privevex.user.ui.replace_car.RCCancelOrder1Activity
import com.privevex.user.ui.replace_car.RCCancelOrder2Activity
import com.privevex.user.ui.taxi.trip.TripCanceledFragment
import com.privevex.user.ui.taxi.trip.TripDetailFragment
import com.privevex.user.ui.taxi.trip.TripFinishedFragment
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_taxi_order_detail.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class TaxiOrderDetailActivity : TitleActivity(), OnConnectListener, EMMessageListener, TripListener {


    /**
     * Mutated in place by the trip callbacks and replaced outright by getOrderDetail; the empty
     * Order only lasts until onCreate reads the intent extra.
     */
    private var order: Order = Order()

    /**
     * Set by getEmergencyContact to whether the contact list came back non-empty; once true, a
     * successful payment no longer fetches the list.
     */
    private var hasSetContact = false

    /**
     * Lazy because fl_top only exists after setContentView.
     */
    private val sheetBehavior: SheetBehavior<RelativeLayout> by lazy {
        SheetBehavior.from(fl_top)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi_order_detail)
        NettyClient.getInstance().addConnectListener(this)
        // Expands the sheet on the first layout pass, when fl_top has been measured; the listener
        // then removes itself so this runs once.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            // Tells the current content fragment about the sheet: 0 when expanded, 1 when
            // collapsed. Dragging and settling states are ignored. The fragment is found by the
            // "content" tag that changeFragment uses.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    tv_panel.setImageResource(R.mipmap.arrow_up_black)
                    val fragment = supportFragmentManager.findFragmentByTag("content")
                    if (fragment is TripFinishedFragment) {
                        fragment.updatePriceLayout(0)
                    } else if (fragment is TripCanceledFragment) {
                        fragment.updateLayoutMargin(0)
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    tv_panel.setImageResource(R.mipmap.arrow_down_black)
                    val fragment = supportFragmentManager.findFragmentByTag("content")
                    if (fragment is TripFinishedFragment) {
                        fragment.updatePriceLayout(1)
                    } else if (fragment is TripCanceledFragment) {
                        fragment.updateLayoutMargin(1)
                    }
                }
            }
        })

        // In finished states (8, 9, 15) and cancelled states (20–22) this opens a complaint, but
        // only when a driver is assigned; in every other state it starts cancellation.
        // onActivityResult does not handle request code 2.
        tv_right.setOnClickListener {
            when (order.state) {
                8, 9, 15, 20, 21, 22 -> {
                    if (!order.driverId.isNullOrEmpty()) {
                        startActivityForResult<ComplaintActivity>(2, "driverId" to order.driverId, "orderId" to order.orderId)
                    }
                }
                else -> getCancelInfo()
            }
        }
        // Throws if the extra is missing or is not an Order. The click handlers above read order
        // only when clicked, so it just has to be set before changeFragment and refreshUI.
        order = intent.getSerializableExtra("data") as Order
        // Empty listeners consume taps so they do not reach the views underneath.
        ll.setOnClickListener { }
        fl_top.setOnClickListener { }
        // Toggles the sheet; taps while it is dragging or settling do nothing.
        tv_panel.setOnClickListener {
            when (sheetBehavior.state) {
                BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.collapsed()
                BottomSheetBehavior.STATE_COLLAPSED -> sheetBehavior.expand()
            }
        }

        // Dials secretPhone when present. Otherwise it dials the driver's phone, prefixed with "+"
        // and areaNo when areaNo is set, e.g. areaNo "1" and phone "5550100" give "+15550100". If
        // neither number exists, nothing is dialed.
        tv_call_phone.setOnClickListener {
            if (order.secretPhone.isNullOrEmpty()) {
                if (!(order.driverInfo?.phone ?: "").isNullOrEmpty()) {
                    if (order.driverInfo?.areaNo.isNullOrEmpty()) {
                        callPhone(order.driverInfo?.phone
                                ?: "")
                    } else {
                        callPhone("+" + order.driverInfo?.areaNo + ""
                                + order.driverInfo?.phone)
                    }
                }
            } else {
                callPhone(order.secretPhone ?: "")
            }
        }
        if (application is CApplication) {
            (application as CApplication).addTripListener(this)
        }
        // The fragment comes first; refreshUI then fills in the activity-level views.
        changeFragment()
        refreshUI()
    }

    override fun onResume() {
        super.onResume()
        refreshChatCount()
    }


    private fun refreshUI() {
        // Puts the views into a baseline state; because rl_driver_info is hidden and then shown,
        // the net default is visible. States not listed below keep this baseline.
        rl_driver_info.gone()
        tv_right.invisible()
        rl_wait_driver.gone()
        rl_driver_info.visible()
        tv_no_driver.gone()
        when (order.state) {
            // A new PayDialog opens on every refresh while the state is 1; the dialog's success
            // path moves the state to 2, so it does not reopen.
            1 -> {
                setTitle("")
                rl_driver_info.gone()
                showPayDialog()
            }

            0, 2 -> {
                tv_right.text = ""
                tv_right.visible()
                rl_wait_driver.visible()
                // Shows the parsed ridingTimeLate first; getDriverWaitingTime overwrites it with
                // the server's value when that call succeeds.
                val lastTime = order.parseTime(order.ridingTimeLate)
                tv_last_time.text = "${lastTime}"
                rl_driver_info.gone()
                getDriverWaitingTime()
                setTitle("")
            }

            3, 4, 5 -> {
                tv_right.text = ""
                tv_right.visible()
                setTitle("")
            }

            6, 7 -> {
                tv_right.invisible()
                setTitle("")
            }
            8, 9 -> {
                tv_price.gone()
                setTitle("")
                tv_right.text = ""
                tv_right.visible()
                tv_chat.gone()
                tv_call_phone.gone()
            }
            // In cancelled states with no driver, the no-driver text replaces the driver panel and
            // the complaint action is hidden; with a driver, tv_right stays visible for
            // complaints.
            20, 21, 22, 15 -> {
                setTitle("")
                if (order.driverInfo == null) {
                    tv_right.invisible()
                    rl_driver_info.gone()
                    tv_no_driver.visible()
                    tv_chat.gone()
                    tv_call_phone.gone()
                } else {
                    tv_chat.gone()
                    tv_call_phone.gone()
                    tv_right.visible()
                    tv_right.text = ""
                }
            }

        }
        // Returns early when driverInfo is null, leaving the driver text views unchanged.
        refreshDriverInfo()
        // A discount of 10 or more shows only the full fee. Below 10, the discounted fee is shown
        // as well; a null discount counts as 0.0 and so takes the discounted branch, as does 8.5.
        // Orders with isAppointmentOrder == 1 also append appointmentServiceKm.
        tv_booking_info.text = if (order.isAppointmentOrder != 1) {
            if ((order.appointmentServiceFeeDiscount ?: 0.0) >= 10) {
                "${order.appointmentServiceFee.toMoney()}"
            } else {
                "服务费折后价${order.appointmentServiceDiscountFee.toMoney()}" +
                        "${order.appointmentServiceFee.toMoney()}"
            }
        } else {
            if ((order.appointmentServiceFeeDiscount ?: 0.0) >= 10) {
                "${order.appointmentServiceFee.toMoney()}" +
                        "${order.appointmentServiceKm.toMoney()}"
            } else {
                "服务费折后价${order.appointmentServiceDiscountFee.toMoney()}" +
                        "${order.appointmentServiceFee.toMoney()}" +
                        "${order.appointmentServiceKm.toMoney()}"
            }
        }

        tv_time.text = "${order.parseTime()} ${order.serviceName}"
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        // A null redPacketFee counts as 0, which hides the price.
        if ((order.redPacketFee ?: 0.0) > 0) {
            tv_price.visible()
        } else {
            tv_price.gone()
        }
        val money = "${order.redPacketFee.toMoney()}"
        // Colours money deep red and sizes it 18 from offset 2 to offset money.length - 1; the
        // leading characters keep the default style.
        tv_price.text = SpanBuilder(money)
                .color(this, 2, money.length - 1, R.color.deep_red)
                .size(2, money.length - 1, 18)
                .build()
        if (order.mark.isNullOrEmpty()) {
            tv_remark.gone()
        } else {
            tv_remark.visible()
            tv_remark.text = order.mark
        }
    }

    private fun refreshDriverInfo() {
        order.driverInfo ?: return
        refreshChatCount()
        tv_name.text = "${order.driverInfo?.driverName}${order.driverInfo?.vehicleNo}"
        tv_car_info.text = order.driverInfo?.operatorName
        // Passes avgServiceScore and orderCount as format arguments.
        tv_service_info.text = String.format("", order.driverInfo?.avgServiceScore, order.driverInfo?.orderCount)
    }

    private fun changeFragment() {
        // Maps cancelled states 20–22 and finished states 8, 9 and 15 to their own fragments;
        // every other state, including null, uses the detail fragment. A new fragment is built on
        // each call, even when its type is unchanged.
        val fragment: BaseFragment = when (order.state) {
            20, 21, 22 -> {
                TripCanceledFragment()
            }

            8, 9, 15 -> {
                TripFinishedFragment()
            }

            else -> {
                TripDetailFragment()
            }
        }
        // The fragment receives the current order as its "data" argument, so later in-place state
        // changes reach it only through another changeFragment.
        fragment.withArguments("data" to order)
        fragment.userVisibleHint = true
        // The "content" tag is what the sheet callback looks up.
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment, "content").commit()
    }

    private fun getOrderDetail() {
        // A null orderId is sent as an empty string.
        ApiUrls.instance.apiService.post("tc/userOrder/getOrderInfo",
                mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .defaultScheduler().subscribe(object : DataSubscriber<Order>(true, this, this) {
                    override fun onSuccess(data: Order?) {
                        // A null response leaves the current order and views unchanged.
                        data ?: return
                        order = data
                        changeFragment()
                        refreshUI()
                    }
                })
    }

    /**
     * Fetches the wait text; a null result clears tv_last_time.
     */
    private fun getDriverWaitingTime() {
        ApiUrls.instance.apiService.post("tc/userOrder/getWaitTime",
                mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .defaultScheduler().subscribe(object : DataSubscriber<String>(false, this, this) {
                    override fun onSuccess(data: String?) {
                        tv_last_time.text = data ?: ""
                    }
                })
    }

    private fun getCancelInfo() {
        // The blocking loading indicator lasts until the request finishes.
        showLoading(cancelable = false)
        val orderId = order.orderId ?: ""
        ApiUrls.instance.apiService.post("tc/userOrder/imputedCancelMoney",
                mapOf("orderId" to orderId, "isCancelDriver" to "0").toRequestBody())
                .defaultScheduler().subscribe(object : DataSubscriber<String>(true, this, this) {
                    override fun onSuccess(data: String?) {
                        toast(data ?: "")
                        // The response is read as a number: a positive value such as "5.00" opens
                        // RCCancelOrder2Activity, while "0", null or non-numeric text opens
                        // RCCancelOrder1Activity. Request code 0 leads to a refetch on RESULT_OK.
                        val screen = if ((data?.toDoubleOrNull() ?: 0.0) > 0) RCCancelOrder2Activity::class.java else RCCancelOrder1Activity::class.java
                        startActivityForResult(Intent(this@TaxiOrderDetailActivity, screen).putExtra("id", orderId).putExtra("mode", "tc"), 0)
                    }
                })
    }

    private fun showPayDialog() = with(PayDialog()) {
        withArguments("money" to order.money, "orderNo" to order.orderNo)
        // which == 1 moves the order to state 2 locally, redraws, and looks up emergency contacts
        // unless some were already found. which == -1 closes the screen. Other values are ignored.
        setCallback { which, _ ->
            if (which == 1) {
                order.state = 2
                refreshUI()
                if (!hasSetContact) {
                    getEmergencyContact()
                }

            } else if (which == -1) {
                toast("")
                finish()

            }
        }
        show(supportFragmentManager, "")
    }

    /**
     * Skips the request when no userId is stored in MMKV.
     */
    private fun getEmergencyContact() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) return
        showLoading(cancelable = false)
        ApiUrls.instance.apiService.post("userEmergencyContact/list", mapOf("userId" to userId).toRequestBody())
                .defaultScheduler().subscribe(object : DataSubscriber<List<Any>>(true, this, this) {
                    override fun onSuccess(data: List<Any>?) {
                        hasSetContact = !data.isNullOrEmpty()
                    }
                })
    }

    /**
     * Moves the order to a cancelled state and swaps in the cancelled fragment, unlike
     * refreshState, which keeps the fragment.
     */
    fun onCancelFeePaid() {
        order.state = 20
        changeFragment()
        refreshUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0, the cancel flow, triggers a refetch, and only on RESULT_OK.
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                0 -> {
                    showLoading()
                    getOrderDetail()
                }
            }
        }
    }

    //改派司机
    override fun changeTrip(orderId: String) {
        // Refetches without comparing orderId with the shown order.
        getOrderDetail()
    }

    //司机抢单
    override fun onDriverResponse(orderId: String) {
        // Each push handler below ignores other orders and redraws only when the state actually
        // changes, so repeated pushes cost nothing. These handlers leave the fragment in place.
        if (orderId != order.orderId) return
        if (order.state != 4) {
            order.state = 4
            refreshUI()
        }
    }

    //司机到达乘车地点
    override fun onArriveStartAddress(orderId: String) {
        if (orderId != order.orderId) return
        if (order.state != 5) {
            order.state = 5
            refreshUI()
        }
    }

    //司机出发前往上车地点
    override fun onGoStartAddress(orderId: String) {
        if (orderId != order.orderId) return
        if (order.state != 6) {
            order.state = 6
            refreshUI()
        }
    }

    override fun passengerInCar(orderId: String) {
        if (orderId != order.orderId) return
        if (order.state != 7) {
            order.state = 7
            refreshUI()
        }
    }

    //行程结束
    override fun finishTrip(orderId: String) {
        if (orderId != order.orderId) return
        // The state is set to 8 before the refetch, so a repeated finish push does not trigger a
        // second request; the refetch then swaps in the finished fragment.
        if (order.state != 8) {
            order.state = 8
            getOrderDetail()
        }
    }

    //行程取消
    override fun orderCanceled(orderId: String, code: Int) {
        log("------->$orderId----->${order.orderId}")
        if (orderId == order.orderId) {
            // The code only picks the message text; the order itself is not changed here.
            showCanceledDialog(code)
        }
    }

    //取消付款
    override fun whenCancelPay(orderId: String) {
        if (orderId == order.orderId) {
            finish()
        }
    }

    override fun paySuccess(orderId: String) {
    }

    /**
     * Public entry point; null is accepted, and only the activity views are redrawn, not the
     * fragment.
     */
    fun refreshState(state: Int?) {
        order.state = state
        refreshUI()
    }

    private fun showCanceledDialog(status: Int) {
        // Codes 120, 220 and 420 share one message, code 19 has its own, and every other code
        // falls back to a third message.
        val msg = when (status) {
            120, 220, 420 -> {
                "暂无司机接单，系统已自动取消该订单！"
            }
            19 -> {
                "司机已取消该订单！行程已结束!"
            }
            else -> {
                "平台已取消该订单！行程已结束!"
            }
        }
        ConfirmDialog().apply {
            // The dialog cannot be dismissed and has no left button, so confirming is the only way
            // out; confirming returns RESULT_OK to the caller.
            withArguments("hideLeft" to true, "msg" to msg, "cancelable" to false)
            setCallback { which, _ ->
                if (which == 1) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }.show(supportFragmentManager, "")

    }


    private fun refreshChatCount() {
        // A null state counts as 0; from state 8 on, the badge is hidden.
        if ((order.state ?: 0) >= 8) {
            tv_count.invisible()
            return
        }
    }


    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // Hops to the UI thread because refreshChatCount touches views.
        runOnUiThread {
            refreshChatCount()
        }
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
    }

    override fun onConnectStateChanged(connectionState: State?) {
        when (connectionState) {
            // Every reconnect refetches the order so that pushes missed while disconnected are
            // reflected.
            State.CONNECTED -> {
                getOrderDetail()
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        // Undoes both registrations from onCreate so that callbacks stop reaching this activity
        // after it is destroyed.
        NettyClient.getInstance().removeConnectListener(this)
        if (application is CApplication) {
            (application as CApplication).removeTripListener(this)
        }
        super.onDestroy()
    }
}
