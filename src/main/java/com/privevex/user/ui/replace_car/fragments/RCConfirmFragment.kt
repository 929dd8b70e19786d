/*
 * Runs the order confirmation screen for a trip passed in as a CallOrderBody: it loads the priced
 * car types, shows the first one's fare and coupon, and submits the order. initViews wires the
 * clicks and calls getData, whose CarTypeSubscriber fills carTypes and copies the chosen type's
 * id, fare and coupon into callBody. Confirming goes through the privacy dialog, then login, then
 * the emergency-contact check, and only then confirmCall; OrderSubmitSubscriber passes the new
 * order to a parent MainFragment. Every step and every activity result edits the one shared
 * callBody, which confirmCall sends as a whole. Subclasses change the API path prefix through mode
 * and react to loaded prices through onCarTypes.
 */
package com.privevex.user.ui.replace_car.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Paint
import android.support.v4.content.LocalBroadcastManager
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.formatTime
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.show
import cn.kt.baselib.view.BaseView
import cn.zmyf.netty.NettyClient
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.dialog.BikeSelectDialog
import com.privevex.user.dialogs.LegalProvisionsAndPrivacyPoliciesDialog as PrivacyPolicyDialog
import com.privevex.user.fragments.MainFragment
import com.privevex.user.models.CallOrderBody
import com.privevex.user.models.CarType
import com.privevex.user.ui.common.Call4OtherActivity
import com.privevex.user.ui.common.SetRemarkActivity
import com.privevex.user.ui.replace_car.RCOrderPriceDetailActivity
import com.privevex.user.ui.user.EmptyEmergencyContactActivity
import com.privevex.user.ui.user.LoginActivity
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_replace_car_confirm.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

open class RCConfirmFragment : BaseFragment() {
    /** The order family of the paths: od here, ec and tc in the express and taxi counterparts. */
    protected open val mode = "od"
    /**
     * Read lazily from the "data" argument; the non-null cast throws if the argument is missing or
     * of another type.
     */
    protected val callBody by lazy {
        arguments?.getSerializable("data") as CallOrderBody
    }
    /**
     * Any broadcast it receives calls confirmCall directly, so the order is sent without the
     * login, privacy or emergency-contact checks that tv_confirm goes through.
     */
    private val callOrderReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                confirmCall()
            }

        }
    }

    /**
     * True only when both departure and destination are flagged "1"; it then switches the fare
     * from cost to linePointCost.
     */
    private var isLinePoint = false
    private var serviceTypeId = ""
    private var extraText = ""
    /**
     * Filled only by CarTypeSubscriber; the first entry is the one marked selected and priced.
     */
    protected val carTypes = ArrayList<CarType>()
    override fun contentViewId(): Int {
        return R.layout.fragment_replace_car_confirm
    }

    override fun initViews() {
        val context = context!!
        val mLocalBroadcastManager = LocalBroadcastManager.getInstance(context)
        // The action is built from the package name, so a sender must use the same
        // "<package>.action.call_order" string.
        val intentFilter = IntentFilter("${context.packageName}.action.call_order")
        // Paired with the unregister in onDestroy; removing either leaves a leaked or missing
        // receiver.
        mLocalBroadcastManager.registerReceiver(callOrderReceiver, intentFilter)
        isLinePoint = callBody.isDepPoint == "1" && callBody.isDestPoint == "1"
        fl_mark.setOnClickListener {
            startActivityForResult(requireActivity().intentFor<SetRemarkActivity>("content" to callBody.mark), 0)
        }

        fl_call4others.setOnClickListener {
            val userId = MMKV.defaultMMKV().decodeString("userId")
            // Passes 1 when no user is logged in and 0 otherwise.
            val type = if (userId.isNullOrEmpty()) {
                1
            } else {
                0
            }
            startActivityForResult(requireActivity().intentFor<Call4OtherActivity>("type" to type), 1)
        }

        tv_confirm.setOnClickListener {
            // Orders are blocked until the "privacyPolicies" flag is true; dialog status 1 goes on
            // to callOrder and any other status drops the tap. The flag is not written here.
            if (!MMKV.defaultMMKV().decodeBool("privacyPolicies", false)) {
                val dialog = PrivacyPolicyDialog()
                dialog.setCallback { status, policy ->
                    when (status) {
                        1 -> callOrder()
                        else -> return@setCallback
                    }
                }
                dialog.show(childFragmentManager, "lpapp")
                return@setOnClickListener
            }

            callOrder()
        }

        ll_future_price.setOnClickListener {
            // Does nothing until the car types have loaded; the detail screen always gets the
            // first type.
            if (carTypes.isNotEmpty()) {
                requireActivity().startActivity<RCOrderPriceDetailActivity>("data" to carTypes[0])
            }
        }

        text_folder.setOnClickListener {
            // The answer comes back as request code 4 and is stored in callBody.foldingCarState.
            startActivityForResult(requireActivity().intentFor<BikeSelectDialog>("is_take_bike" to callBody.foldingCarState), 4)
        }

        showDialog()
        getData()
    }

    private fun getData() {
        val params = mutableMapOf("depLat" to callBody.depLat.toString(), "depLon" to callBody.depLon.toString(), "destLat" to callBody.destLat.toString(), "destLon" to callBody.destLon.toString())
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (!userId.isNullOrEmpty()) {
            params["userId"] = userId
        }
        // A booked ride (isBooking == 1) is priced at its chosen time; otherwise the current time
        // is sent.
        val ridingTime = if (callBody.isBooking == 1) {
            callBody.ridingTime
        } else {
            formatTime(System.currentTimeMillis())
        }
        params["cityId"] = callBody.depCityId
        params["isAppointmentOrder"] = callBody.isBooking.toString()
        params["ridingTime"] = ridingTime
        params["cityCode"] = callBody.depAdCode
        // The fragment is passed as both views and as the owner that the subscriber writes back
        // into.
        ApiUrls.apiService.post("$mode/userOrder/callCostList", params).applySchedulers().subscribe(CarTypeSubscriber(true, this, this, this))
    }

    /**
     * tvPrice shows money minus the coupon discount and tvPrePrice shows the struck-through full
     * fare, e.g. money 30 and discount 5 show 25 against 30元.
     */
    protected fun refreshMoneyUI(money: Double, discount: Double, rainMoney: Double) {
        // Assigning flags replaces every other paint flag with strike-through alone.
        tvPrePrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        tvPrice.setText((money - discount).formatNumber())
        tvPrePrice.setText("${money.formatNumber()}元")
        tvDiscount.show()
        if (rainMoney > 0) {
            text_rain_fee.show()
            text_rain_fee.setText("今日雨天会有额外加价费用 ${rainMoney}元")
        } else {
            text_rain_fee.hide()
        }

        val discountAmount = discount.formatNumber()
        val discountText = "优惠券减免 ${discountAmount}元"
        val discountPrice = SpanBuilder(discountText)
        // The prefix "优惠券减免 " is 6 characters, so the span 6 to 6 + length colours exactly the
        // amount, e.g. "5" covers characters 6 to 7.
        discountPrice.setForegroundColor(context!!, 6, 6 + discountAmount.length, R.color.deep_red)
        tvDiscount.setText(discountPrice.build())
    }

    /**
     * Recomputes the fare from the first selected type times the passenger count, e.g. cost 12.5
     * and ridingNum 2 give 25.0; a missing cost counts as 0, and with no selected type the money
     * is left as it was.
     */
    protected fun calMoney() {
        val carType = carTypes.filter { it.isSelected == true }
        if (carType.isNotEmpty()) {
            val type = carType[0]
            val place = callBody.ridingNum.toInt()
            callBody.money = if (isLinePoint) {
                (type.linePointCost ?: 0.0) * place
            } else {
                (type.cost ?: 0.0) * place
            }

        }
    }

    /**
     * Login comes first. The user id is copied into callBody, and a non-empty remark is saved
     * under "userRemark". confirmCall runs only after the emergency check succeeds.
     */
    private fun callOrder() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            goLogin()
            return
        } else {
            callBody.userId = userId
            val remark = callBody.mark
            if (!remark.isNullOrEmpty()) {
                MMKV.defaultMMKV().encode("userRemark", callBody.mark)
            }
            checkEmergency {
                confirmCall()
            }
        }
    }

    private fun confirmCall() {
        showDialog()
        // The whole callBody is sent as a map, so every field set by earlier steps and activity
        // results goes with the order.
        ApiUrls.apiService.post("$mode/userOrder/comfirmCall", callBody.toMap().toRequestBody()).applySchedulers().subscribe(OrderSubmitSubscriber(true, this, this, this))
    }

    private fun checkEmergency(next: () -> Unit) {
        // The dialog cannot be cancelled, so the user cannot act while the emergency check is
        // pending.
        showDialog(cancelable = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // A missing user id is sent as an empty string.
        val body = mapOf("userId" to (userId ?: ""), "depLat" to callBody.depLat.toString(), "depLon" to callBody.depLon.toString(), "destLat" to callBody.destLat.toString(), "destLon" to callBody.destLon.toString()).toRequestBody()
        ApiUrls.apiService.post("$mode/userOrder/isAddEmergencyContact", body).applySchedulers().subscribe(EmergencyContactSubscriber(true, this, this, this, next))
    }

    /** After the car types arrived (the express and taxi lists show them). */
    protected open fun onCarTypes() {}

    private fun goLogin() {
        // Request code 12; on success, onActivityResult reconnects and reloads prices.
        startActivityForResult(requireActivity().intentFor<LoginActivity>(), 12)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled. Request 18 from the emergency-contact screen has no
        // branch, so the user must tap confirm again.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val type = data.getIntExtra("type", 0)
                // Type 1 means riding oneself, so the contact fields are cleared to empty strings.
                if (type == 1) {
                    tv_call4others.setText("自己乘车")
                    callBody.linkman = ""
                    callBody.linkphone = ""
                } else {
                    val linkMan = data.getStringExtra("name")
                    val linkPhone = data.getStringExtra("phone")
                    tv_call4others.setText(linkMan)
                    callBody.linkman = linkMan
                    callBody.linkphone = linkPhone
                }
            } else if (requestCode == 12) {
                // After login the socket client is reconnected and prices are fetched again, now
                // with the userId parameter.
                NettyClient.getInstance().connect()
                showDialog(cancelable = false)
                getData()
            } else if (requestCode == 0 && data != null) {
                refreshRemark(data.getStringExtra("remark") ?: "")
            } else if (requestCode == 2) {
                val remark = data?.getStringExtra("remark") ?: ""
                callBody.mark = remark
            } else if (requestCode == 4) {
                // With no data the bike state falls back to 0.
                callBody.foldingCarState = data?.getIntExtra("is_take_bike", 0) ?: 0
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refreshRemark(remark: String) {
        callBody.mark = remark
        if (remark.isEmpty()) {
            tv_remark.setText("捎话")
            tv_remark_info.hide()
        } else {
            tv_remark.setText("已捎话")
            tv_remark_info.show()
            tv_remark_info.setText(if (remark.isEmpty()) "无" else remark)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(callOrderReceiver)
        super.onDestroy()
    }


    /**
     * Selects the first type and writes its id, fare, coupon id and coupon amount into callBody.
     * The fare follows the same rule as calMoney, and the displayed price uses callBody.rainFee,
     * not a value from the car type.
     */
    class CarTypeSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val fragment: RCConfirmFragment) : ResponseSubscriber<ArrayList<CarType>>(baseView) {
        override fun onSuccess(resp: ArrayList<CarType>?, msg: String?) {
            // The list is cleared before it is refilled. A null or empty response leaves it empty
            // and leaves the price views untouched, and the confirm button is not shown.
            fragment.carTypes.clear()
            if (resp != null) {
                fragment.carTypes.addAll(resp)
            }
            if (fragment.carTypes.isNotEmpty()) {
                // Only the first type is marked, so calMoney and the price detail both read it.
                fragment.carTypes[0].isSelected = true
                fragment.serviceTypeId = fragment.carTypes[0].id ?: ""
                fragment.callBody.serviceTypeId = fragment.serviceTypeId
                val place = fragment.callBody.ridingNum.toInt()
                fragment.callBody.money = if (fragment.isLinePoint) {
                    (fragment.carTypes[0].linePointCost ?: 0.0) * place
                } else {
                    (fragment.carTypes[0].cost ?: 0.0) * place
                }
                fragment.callBody.couponId = fragment.carTypes[0].couponId ?: ""
                fragment.callBody.couponMoney = fragment.carTypes[0].couponMoney ?: 0.0
                val extraText = "全程${fragment.carTypes[0].orderKm.formatNumber()}公里,约行驶${fragment.carTypes[0].destination.formatNumber()}分钟"
                fragment.refreshMoneyUI(fragment.callBody.money, fragment.callBody.couponMoney, fragment.callBody.rainFee)
            }
            // The hook runs even when the list is empty, while the confirm button appears only
            // when a type exists.
            fragment.onCarTypes()
            if (fragment.carTypes.isNotEmpty()) fragment.tv_confirm.show()

        }

        /**
         * Returns the flag given at construction, which is true at every call site here.
         */
        override fun shouldHandleError(): Boolean {
            return handleError
        }

        override fun showError(code: Int, msg: String) {
            super.showError(code, msg)
        }


    }

    /**
     * Reads orderNo and orderId from the response and hands them on only when the parent fragment
     * is a MainFragment; a null response or any other parent does nothing.
     */
    class OrderSubmitSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val fragment: RCConfirmFragment) : ResponseSubscriber<JsonObject>(baseView) {
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            resp?.apply {
                val orderNo = resp.optString("orderNo")
                val orderId = resp.optString("orderId")
                if (fragment.parentFragment is MainFragment) {
                    (fragment.parentFragment as MainFragment).onWaitResponse(orderNo, orderId)
                }
            }
        }

        override fun shouldHandleError(): Boolean {
            return handleError
        }

        override fun showError(code: Int, msg: String) {
            super.showError(code, msg)
        }


    }

    /**
     * A response of "1" runs the callback, which submits the order. Any other value opens the
     * emergency-contact screen with request 18 instead, and nothing is submitted. A null response
     * does nothing.
     */
    class EmergencyContactSubscriber(private val handleError: Boolean, view: BaseView, baseView: BaseView, private val fragment: RCConfirmFragment, private val callback: () -> Unit) : ResponseSubscriber<JsonPrimitive>(baseView) {
        override fun onSuccess(resp: JsonPrimitive?, msg: String?) {
            resp?.apply {
                if (resp.asString == "1") {
                    callback()
                } else {
                    //跳转到添加紧急联系人
                    fragment.startActivityForResult(fragment.requireActivity().intentFor<EmptyEmergencyContactActivity>(), 18)
                }
            }
        }

        override fun shouldHandleError(): Boolean {
            return handleError
        }

        override fun showError(code: Int, msg: String) {
            super.showError(code, msg)
        }


    }
}
