/*
 * Shows a trip's order and driver details inside a top panel that can expand and collapse, and
 * keeps that panel in step with trip progress. initViews wires the panel, the chat, call and
 * toggle buttons, and registers with the application for trip callbacks. It then takes the order
 * from arguments or fetches it by id. Each trip callback sets a local state number, rebuilds the
 * order section and either fills the driver section or refetches the order. The listener added in
 * initViews is removed in onDestroy, and every view lookup needs the fragment's view to exist.
 */
package com.privevex.user.ui.taxi.trip

import android.content.Intent
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.ViewUtils
import com.hyphenate.EMMessageListener
import com.hyphenate.chat.EMMessage
import com.privevex.user.api.ApiUrls
import com.privevex.user.application.CApplication
import com.privevex.user.behavior.SheetBehavior
import com.privevex.user.models.Order
import com.privevex.user.ui.ChatActivity
import com.privevex.user.ui.common.listener.TripListener
import com.privevex.user.utils.toRequestBody
import com.yqtravel.user.R
import io.reactivex.Flowable
import okhttp3.ResponseBody
import org.jetbrains.anko.support.v4.startActivity

/**
 * Acts as a trip listener registered on the application and also implements the chat message
 * callbacks, of which only onMessageReceived does anything.
 */
class TripDriverInfoFragment : BaseFragment(), EMMessageListener, TripListener {


    /**
     * Lazy and built from requireView, so it must not be read before the view exists; initViews is
     * its first use.
     */
    private val sheetBehavior: SheetBehavior<RelativeLayout> by lazy { SheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.fl_top)) }
    /**
     * Starts as a blank Order so that click handlers and callbacks never see null; it is replaced
     * in initViews, refreshOrderInfo and nowhere else.
     */
    private var order: Order = Order()


    override fun getLayoutId(): Int {
        return R.layout.fragment_trip_driver_info
    }

    override fun initViews() {

        requireView().findViewById<RelativeLayout>(R.id.fl_top).apply {
            // Expands the panel once, after its first layout pass, then removes itself so later
            // layouts do not force it open again after the user collapses it.
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    sheetBehavior.expand()
                    requireView().findViewById<RelativeLayout>(R.id.fl_top)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        // Only the expanded and collapsed states change the arrow; dragging or settling leaves the
        // current icon.
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    requireView().findViewById<ImageView>(R.id.tv_panel).setImageResource(R.mipmap.arrow_up_black)
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    requireView().findViewById<ImageView>(R.id.tv_panel).setImageResource(R.mipmap.arrow_down_black)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        // Chat opens only when the driver has a non-empty id, so with no driver info the tap does
        // nothing.
        requireView().findViewById<TextView>(R.id.tv_chat).setOnClickListener {
            val id = order.driverInfo?.easemobId ?: ""
            if (id.isEmpty()) return@setOnClickListener
            startActivity<ChatActivity>("" to id)
        }

        // The secret phone wins when set; otherwise the driver's phone is used, prefixed by + and
        // the area code if one exists, e.g. area "44" and phone "7700900000" dial "+447700900000".
        // With no phone at all the tap is ignored.
        requireView().findViewById<TextView>(R.id.tv_call_phone).setOnClickListener {
            if (order.secretPhone.isNullOrEmpty()) {
                val phone = order.driverInfo?.phone ?: ""
                if (phone.isEmpty()) return@setOnClickListener
                val areaNo = order.driverInfo?.areaNo
                if (areaNo.isNullOrEmpty()) {
                    ViewUtils.callPhone(this, phone)
                } else {
                    ViewUtils.callPhone(this, "+$areaNo$phone")
                }
            } else {
                ViewUtils.callPhone(this, order.secretPhone ?: "")
            }
        }

        // Toggles only between expanded and collapsed; a tap while the sheet is moving is ignored.
        requireView().findViewById<ImageView>(R.id.tv_panel).setOnClickListener {
            if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.collapsed()
            } else if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                sheetBehavior.expand()
            }
        }

        (activity?.application as? CApplication)?.addDriverResponseListener(this)

        // The key is checked first, so a missing argument yields a blank Order rather than a null
        // cast.
        val data = if (arguments?.containsKey("data") == true) {
            arguments?.getSerializable("data") as Order
        } else {
            Order()
        }

        // Consume clicks so they do not reach the views underneath
        requireView().findViewById<RelativeLayout>(R.id.ll).setOnClickListener { }
        requireView().findViewById<RelativeLayout>(R.id.fl_top).setOnClickListener { }

        order = data
        // An order without an id means only an id was passed, so the order is fetched. With
        // neither, nothing is rendered. A full order renders only the order section here; driver
        // views wait for refreshOrderInfo or a trip callback.
        if (order.orderId.isNullOrEmpty()) {
            if (arguments?.containsKey("") == true) {
                val orderId = arguments?.getString("") ?: ""
                loadOrderInfo(orderId)
            }
        } else {
            refreshOrderViews()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the chat count rule each time the screen returns to the front.
        refreshChatCount()
    }

    /**
     * Entry point for outside callers to swap in a new order. It redraws both sections, though the
     * driver section is skipped while driverInfo is null.
     */
    fun refreshOrderInfo(order: Order) {
        this.order = order
        refreshOrderViews()
        refreshDriverViews()
    }

    /**
     * Resets panel visibility first, then applies the state-specific changes below, so a state not
     * listed keeps the reset layout.
     */
    private fun refreshOrderViews() {
        ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.rl_driver_info))
        ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.rl_wait_driver))
        ViewUtils.show(requireView().findViewById<RelativeLayout>(R.id.rl_driver_info))
        ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_no_driver))
        when (order.state) {
            3, 4, 5, 6, 7, 8, 21 -> ViewUtils.show(requireView().findViewById<RelativeLayout>(R.id.rl_driver_info))
            else -> {
            }
        }

        when (order.state) {
            // State 1 has no driver yet, so the driver panel is hidden.
            1 -> {
                ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.rl_driver_info))
            }
            // State 2 shows the waiting panel with the parsed late time and asks the server for
            // the wait time on every redraw.
            2 -> {
                ViewUtils.show(requireView().findViewById<RelativeLayout>(R.id.rl_wait_driver))
                val last = order.parseTime(order.ridingTimeLate)
                requireView().findViewById<TextView>(R.id.tv_last_time).text = "$last"
                ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.rl_driver_info))
                loadWaitTime()
            }
            // For states 20 to 22, a known driver stays visible without chat or call buttons; with
            // no driver the no-driver text replaces the panel.
            20, 21, 22 -> {
                if (order.driverInfo != null) {
                    ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_chat))
                    ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_call_phone))
                } else {
                    ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.rl_driver_info))
                    ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_no_driver))
                }
            }
        }

        // Appointment orders also append the kilometre value. A discount of 10 or more shows the
        // plain fee, while a lower one, e.g. 8.5, shows the discounted and original fees. A null
        // discount counts as 0.0 and so takes the discounted text.
        val appointmentService = if (order.isAppointmentOrder == 1) {
            if ((order.appointmentServiceFeeDiscount ?: 0.0) >= 10)
                "${ViewUtils.formatPrice(order.appointmentServiceFee)}" +
                        "" +
                        ViewUtils.formatPrice(order.appointmentServiceKm) + ""
            else
                "服务费折后价" +
                        "${ViewUtils.formatPrice(order.appointmentServiceDiscountFee)}" +
                        "" +
                        ViewUtils.formatPrice(order.appointmentServiceFee) + "" +
                        ViewUtils.formatPrice(order.appointmentServiceKm) + ""
        } else {
            if ((order.appointmentServiceFeeDiscount ?: 0.0) >= 10)
                "${ViewUtils.formatPrice(order.appointmentServiceFee)}" + ""
            else
                "服务费折后价" +
                        "${ViewUtils.formatPrice(order.appointmentServiceDiscountFee)}" + "" +
                        ViewUtils.formatPrice(order.appointmentServiceFee) + ""
        }
        requireView().findViewById<TextView>(R.id.tv_booking_info).text = appointmentService
        requireView().findViewById<TextView>(R.id.tv_time).text = "${order.parseTime()} ${order.serviceName}"
        requireView().findViewById<TextView>(R.id.tv_start_address).text = order.depAddress
        requireView().findViewById<TextView>(R.id.tv_end_address).text = order.destAddress
        // The red packet price shows only for a fee above zero; null counts as zero.
        if ((order.redPacketFee ?: 0.0) > 0) {
            ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_price))
        } else {
            ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_price))
        }
        val priceStr =
            "${ViewUtils.formatPrice(order.redPacketFee)}" + ""
        // Colours and sizes to 18 the characters from index 2 up to, but not including, the last
        // one.
        requireView().findViewById<TextView>(R.id.tv_price).text =
            SpanBuilder(priceStr).setColor(
                context!!,
                2,
                priceStr.length - 1, R.color.deep_red
            )
                .setSize(2, priceStr.length - 1, 18).build()

        // The remark is hidden for null or empty text and shown with that text otherwise.
        if (order.mark.isNullOrEmpty()) {
            ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_remark))
        } else {
            ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_remark))
            requireView().findViewById<TextView>(R.id.tv_remark).text = order.mark
        }
    }

    /**
     * Does nothing without driver info, so callers that may lack it fetch the order instead.
     */
    private fun refreshDriverViews() {
        if (order.driverInfo == null) return
        refreshChatCount()
        requireView().findViewById<TextView>(R.id.tv_name).text = "${order.driverInfo?.driverName}" +
                "" +
                "${order.driverInfo?.vehicleNo}"
        requireView().findViewById<TextView>(R.id.tv_car_info).text = order.driverInfo?.operatorName

        requireView().findViewById<TextView>(R.id.tv_service_info).text =
            String.format("", order.driverInfo?.avgServiceScore, order.driverInfo?.orderCount)
    }

    /**
     * Posts the id to the order info endpoint; the result is handled by OrderInfoSubscriber, which
     * receives this fragment.
     */
    private fun loadOrderInfo(orderId: String) {
        val flowable: Flowable<ResponseBody> = ApiUrls.instance.apiService.post(
            "tc/userOrder/getOrderInfo",
            mapOf("orderId" to orderId).toRequestBody()
        )
        ViewUtils.applySchedulers(flowable)
            .subscribe(OrderInfoSubscriber(true, this, this, this))
    }

    /**
     * Sends the current order id, or an empty one when it is null.
     */
    private fun loadWaitTime() {
        val flowable: Flowable<ResponseBody> = ApiUrls.instance.apiService.post(
            "tc/userOrder/getWaitTime",
            mapOf("orderId" to (order.orderId ?: "")).toRequestBody()
        )
        ViewUtils.applySchedulers(flowable)
            .subscribe(WaitTimeSubscriber(false, this, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each trip callback below sets its own state number (3 to 7 in order) before redrawing. A
     * missing driver triggers a full fetch, since the driver section cannot be filled without it.
     */
    override fun onDriverResponse(orderId: String) {
        order.state = 3
        refreshOrderViews()
        if (order.driverInfo == null) {
            loadOrderInfo(orderId)
        } else {
            refreshDriverViews()
        }
    }

    /**
     * Same flow as onDriverResponse, with state 4.
     */
    override fun onGoStartAddress(orderId: String) {
        order.state = 4
        refreshOrderViews()
        if (order.driverInfo == null) {
            loadOrderInfo(orderId)
        } else {
            refreshDriverViews()
        }
    }

    /**
     * Same flow, with state 5.
     */
    override fun onArriveStartAddress(orderId: String) {
        order.state = 5
        refreshOrderViews()
        if (order.driverInfo == null) {
            loadOrderInfo(orderId)
        } else {
            refreshDriverViews()
        }
    }

    /**
     * Same flow, with state 6.
     */
    override fun passengerInCar(orderId: String) {
        order.state = 6
        refreshOrderViews()
        if (order.driverInfo == null) {
            loadOrderInfo(orderId)
        } else {
            refreshDriverViews()
        }

    }

    /**
     * Same flow, with state 7.
     */
    override fun startTrip(orderId: String) {
        order.state = 7
        refreshOrderViews()
        if (order.driverInfo == null) {
            loadOrderInfo(orderId)
        } else {
            refreshDriverViews()
        }
    }

    /**
     * Payment only affects the chat count here, not the state or the panels.
     */
    override fun paySuccess(orderId: String) {
        refreshChatCount()
    }

    /**
     * Refetches the whole order instead of setting a state locally.
     */
    override fun changeTrip(orderId: String) {
        loadOrderInfo(orderId)
    }

    /**
     * Hides the count from state 8 upward, with null read as 0. Below 8 its visibility is left as
     * it is.
     */
    private fun refreshChatCount() {
        if ((order.state ?: 0) >= 8) {
            ViewUtils.invisible(requireView().findViewById<TextView>(R.id.tv_count))
        }
    }

    /**
     * Matches the registration in initViews so the application stops calling back into this
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (activity?.application as? CApplication)?.removeDriverResponseListener(this)
    }

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // Moves to the UI thread because refreshChatCount touches views. requireActivity throws if
        // the fragment is detached when a message arrives.
        requireActivity().runOnUiThread {
            refreshChatCount()
        }
    }

    /**
     * Cancel and finish callbacks leave the panel unchanged.
     */
    override fun orderCanceled(orderId: String, code: Int) {
    }

    override fun finishTrip(orderId: String) {
    }

    override fun onCmdMessageReceived(messages: MutableList<EMMessage>?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onMessageChanged(message: EMMessage?, change: Any?) {
    }

    override fun onMessageDelivered(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRead(messages: MutableList<EMMessage>?) {
    }

    override fun onMessageRecalled(messages: MutableList<EMMessage>?) {
    }
}
