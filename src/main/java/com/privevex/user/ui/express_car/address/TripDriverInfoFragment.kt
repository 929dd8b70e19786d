/*
 * Shows the rider's current trip in a bottom-sheet panel: the trip's state, the driver, the route,
 * the price and any remark, plus chat and call buttons for the driver. The order comes from the
 * fragment arguments, or it is fetched by id when those arguments carry no orderId. Trip events
 * from the application listener overwrite order.state, and the driver details are then redrawn or
 * fetched again. Every path into the screen ends in refreshStateUI followed by refreshDriverInfo.
 * Those two methods read the shared order field, so it must be assigned before either is called.
 */
package com.privevex.user.ui.express_car.address

import android.content.Intent
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.net.DataSubscriber
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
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
import kotlinx.android.synthetic.main.fragment_trip_driver_info.*
import org.jetbrains.anko.startActivity

class TripDriverInfoFragment : BaseFragment(), EMMessageListener, TripListener {

    /**
     * The single source for every view update. It is replaced by the arguments, by
     * refreshOrderInfo or by a fetched order, and its state is changed in place by the trip
     * callbacks.
     */
    private var order = Order()

    override fun contentViewId() = R.layout.fragment_trip_driver_info

    /**
     * Lazy, so that fl_top is looked up only after the view exists; the first access happens in
     * onFirstVisibleToUser.
     */
    private val sheetBehavior: SheetBehavior<RelativeLayout> by lazy {
        SheetBehavior.from(fl_top)
    }

    override fun onFirstVisibleToUser() {
        // Expanding waits for the first layout pass so the sheet knows its size. The listener then
        // removes itself, so later layouts do not expand the sheet again.
        fl_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                fl_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

        })
        // Only the fully expanded and fully collapsed states swap the arrow icon; dragging or
        // settling leaves the icon as it was.
        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    tv_panel.setImageResource(R.mipmap.arrow_up_black)
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    tv_panel.setImageResource(R.mipmap.arrow_down_black)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        tv_chat.setOnClickListener {
            val id = order.driverInfo?.easemobId ?: ""
            // A driver without a chat id makes the button do nothing.
            if (id.isEmpty()) return@setOnClickListener
            requireActivity().startActivity<ChatActivity>("id" to id)
        }
        tv_call_phone.setOnClickListener {
            // The secret phone number wins whenever it is present. Otherwise the driver's phone is
            // used, with "+" and the area code in front when there is one; for example areaNo "1"
            // and phone "5550100" dial "+15550100".
            val phone = if (order.secretPhone.isNullOrEmpty()) {
                val driverPhone = order.driverInfo?.phone ?: ""
                if (driverPhone.isEmpty()) return@setOnClickListener
                if (order.driverInfo?.areaNo.isNullOrEmpty()) {
                    driverPhone
                } else {
                    "+${order.driverInfo?.areaNo}${driverPhone}"
                }
            } else {
                order.secretPhone ?: ""
            }

            callPhone(phone)
        }
        tv_panel.setOnClickListener {
            // A tap in any in-between state is ignored.
            if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
                sheetBehavior.collapsed()
            else if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
                sheetBehavior.expand()
        }
        (activity?.application as? CApplication)?.addDriverResponseListener(this)
        // Missing arguments or a missing "data" key both fall back to an empty Order.
        val data = if (arguments != null && arguments?.containsKey("data") != false) {
            arguments?.getSerializable("data") as Order
        } else {
            Order()
        }
        // Consume clicks on the panel
        ll.setOnClickListener { }
        fl_top.setOnClickListener { }
        order = data
        // An order without an id means only an id was passed, so the full order is loaded and
        // drawn when the request finishes.
        if (order.orderId.isNullOrEmpty()) {
            if (arguments?.containsKey("id") == true) {
                getOrderInfo(arguments?.getString("id") ?: "")
            }
        } else {
            refreshStateUI()
            refreshDriverInfo()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshChatCount()
    }

    /**
     * Public way for a host to push a newer order and redraw both the state and driver sections.
     */
    fun refreshOrderInfo(order: Order) {
        this.order = order
        refreshStateUI()
        refreshDriverInfo()
    }

    private fun refreshStateUI() {
        // Every panel is reset first, so that a previous state's visibility does not carry over to
        // the new one.
        rl_driver_info.gone()
        rl_wait_driver.gone()
        rl_driver_info.visible()
        tv_no_driver.gone()
        if (order.state == 3 || order.state == 4 || order.state == 5 || order.state == 6 || order.state == 7 || order.state == 8 || order.state == 21) {
            rl_driver_info.visible()
        }
        // State 1 hides the driver card. State 2 shows the waiting panel and starts the wait-time
        // request. States 20 to 22 hide the contact buttons when a driver exists, and otherwise
        // show the no-driver label.
        when (order.state) {
            1 -> {
                rl_driver_info.gone()
            }
            2 -> {
                rl_wait_driver.visible()
                tv_last_time.text = "接单后最迟(${order.parseTime(order.ridingTimeLate)})出发"
                rl_driver_info.gone()
                getDriverWaitingTime()
            }
            20, 21, 22 -> {
                if (order.driverInfo != null) {
                    tv_chat.gone()
                    tv_call_phone.gone()
                } else {
                    rl_driver_info.gone()
                    tv_no_driver.visible()
                }

            }
        }

        tv_time.text = "${order.parseTime()} ${order.serviceName}"
        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress
        val price = "${order.money.formatNumber()}元"

        // Only the last character, the currency suffix, gets its own color and a size of 14. For
        // example, "12.5元" has length 5, so the span runs from index 4 to 5.
        tv_price.text = SpanBuilder(price).color(context!!, price.length - 1, price.length, R.color.color_33)
                .size(price.length - 1, price.length, 14).build()
        // A remark that is null or empty hides its row.
        if (order.mark.isNullOrEmpty()) {
            tv_remark.gone()
        } else {
            tv_remark.visible()
            tv_remark.text = order.mark
        }
    }

    private fun refreshDriverInfo() {
        // Without a driver the driver views keep their previous text.
        if (order.driverInfo == null) return
        refreshChatCount()
        tv_name.text = "${order.driverInfo?.driverName}·${order.driverInfo?.vehicleNo}"
        tv_car_info.text = order.driverInfo?.operatorName
        // A score of 4.86 with 120 orders renders as "4.9 120单".
        tv_service_info.text = "%.1f %s单".format(order.driverInfo?.avgServiceScore, order.driverInfo?.orderCount)
    }

    private fun getOrderInfo(orderId: String) {//获取订单详情
        ApiUrls.apiService.post("ec/userOrder/getOrderInfo", mapOf("orderId" to orderId).toRequestBody())
                .applySchedulers()
                .subscribe(object : DataSubscriber<Order>(true, this, this) {
                    // A null body leaves the current order and views untouched; any other result
                    // replaces the order and redraws everything.
                    override fun onSuccess(msg: String?, data: Order?) {
                        if (data == null) return
                        order = data
                        refreshStateUI()
                        refreshDriverInfo()
                    }
                })
    }

    private fun getDriverWaitingTime() {//等待时间
        ApiUrls.apiService.post("ec/userOrder/getWaitTime", mapOf("orderId" to (order.orderId ?: "")).toRequestBody())
                .applySchedulers()
                .subscribe(object : DataSubscriber<String>(false, this, this) {
                    override fun onSuccess(msg: String?, data: String?) {
                        // A non-empty reply replaces the deadline text set in the state 2 branch;
                        // an empty reply keeps that text.
                        if (!data.isNullOrEmpty()) tv_last_time.text = data
                    }
                })
    }

    override fun orderCanceled(orderId: String, code: Int) {

    }

    /**
     * Each trip callback moves the order to a fixed state (3 to 7) and redraws at once. A missing
     * driver triggers a fetch, because the driver views cannot be filled without one.
     */
    override fun onDriverResponse(orderId: String) {
        order.state = 3
        refreshStateUI()
        if (order.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun onGoStartAddress(orderId: String) {
        order.state = 4
        refreshStateUI()
        if (order.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun onArriveStartAddress(orderId: String) {
        order.state = 5
        refreshStateUI()
        if (order.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun passengerInCar(orderId: String) {
        order.state = 6
        refreshStateUI()
        if (order.driverInfo == null) {
            getOrderInfo(orderId)
        } else {
            refreshDriverInfo()
        }
    }

    override fun startTrip(orderId: String) {
        order.state = 7
        refreshStateUI()
        if (order.driverInfo == null)
            getOrderInfo(orderId)
        else
            refreshDriverInfo()
    }

    override fun finishTrip(orderId: String) {

    }

    /**
     * Payment only rechecks the chat badge; the order state is not changed here.
     */
    override fun paySuccess(orderId: String) {
        refreshChatCount()
    }

    /**
     * A changed trip is reloaded in full from the server rather than patched locally.
     */
    override fun changeTrip(orderId: String) {
        getOrderInfo(orderId)
    }

    private fun refreshChatCount() {
        // A null state counts as 0. From state 8 upward the unread badge is hidden, and no branch
        // here shows it again.
        if ((order.state ?: 0) >= 8) {
            tv_count.invisible()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        (activity?.application as? CApplication)?.removeDriverResponseListener(this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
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

    override fun onMessageReceived(messages: MutableList<EMMessage>?) {
        // Posts to the UI thread so the badge views are touched only there.
        requireActivity().runOnUiThread {
            refreshChatCount()
        }
    }
}
