/*
 * Shows the fare breakdown of a finished or cancelled trip and lets the rider pay it by WeChat,
 * Alipay or wallet balance with a trade password. The fare panel ll_top acts as a bottom sheet
 * that opens once after its first layout and is toggled from the total-money label. A payment
 * starts in submitPayment, which sends a request for the chosen channel, and a nested
 * RespSubscriber handles each reply. Success ends in onPaySuccess, which BalancePayCallback calls
 * and which is also the PayListener method this fragment registers with PayUtil. Click handlers,
 * the callbacks and onActivityResult all write the shared fields payType, payPwd and balanceMoney.
 */
package com.privevex.user.ui.replace_car.fragments

import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.JsonExt
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.view.BaseView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privevex.user.behavior.SheetBehavior
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.pay.PayListener
import com.privevex.user.models.EvaluateOption
import com.privevex.user.models.Order
import com.privevex.user.models.PayInfo
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.replace_car.RCOrderDetailActivity
import com.privevex.user.ui.user.SetTradePwd2Activity
import com.privevex.user.ui.user.ValidPhoneActivity
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_replace_trip_finished2.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * Registers itself with PayUtil as a PayListener in onFirstVisibleToUser and unregisters in
 * onDestroy.
 */
class TripFinishedFragment : BaseFragment(), PayListener {

    private val sheetBehavior by lazy { SheetBehavior.from(ll_top) }
    /**
     * Read from the "data" argument and cast with a plain as, so a missing argument throws on
     * first access.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }
    /**
     * The group of views that selectPayTypeView keeps to a single selection.
     */
    private val payTypeViews by lazy { arrayOf(tv_wechat, tv_alipay) }
    private val evaluateOptions = ArrayList<EvaluateOption>()
    /**
     * Filled by WalletInfoCallback and compared against the amount due in canUseBalance.
     */
    private var balanceMoney = 0.0
    /**
     * Matches the branches of submitPayment: -1 is none, 0 is balance, 1 is WeChat and 2 is
     * Alipay.
     */
    private var payType = -1
    /**
     * Only emptiness is checked: empty means no trade password is known yet. The wallet reply sets
     * it, and onActivityResult sets it to "1" after one is set.
     */
    private var payPwd = ""

    override fun contentViewId(): Int {
        return R.layout.fragment_replace_trip_finished2
    }

    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(ll_money, requireActivity().dip(2).toFloat())
        ViewCompat.setElevation(ll_pay, requireActivity().dip(2).toFloat())
        //微信支付初始化
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)

        // The sheet is expanded only once ll_top has been laid out, and the listener removes
        // itself so this happens a single time.
        ll_top.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sheetBehavior.expand()
                ll_top.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        sheetBehavior.setBottomSheetCallback(object : SheetBehavior.SheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // STATE_EXPANDED is the one reached by expand() and STATE_COLLAPSED by collapsed().
                // On collapse, ll_top is also hidden, so the click handler has to show it again
                // before expanding.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    tv_total_money.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_up_black, 0)
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    tv_total_money.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_down_black, 0)
                    ViewUtils.hide(ll_top)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        // Any other state, such as dragging or settling, matches no branch, so a tap during the
        // animation does nothing.
        tv_total_money.setOnClickListener {
            when (sheetBehavior.state) {
                BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.collapsed()
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    ViewUtils.show(ll_top)
                    sheetBehavior.expand()
                }
            }
        }

        tv_wechat.setOnClickListener {
            payType = 1
            selectPayTypeView(it)
        }
        tv_alipay.setOnClickListener {
            payType = 2
            selectPayTypeView(it)
        }
        tv_pay.setOnClickListener {
            submitPayment()
        }
        // WeChat starts out selected, so payType already has a channel before the user taps
        // anything.
        payType = 1
        selectPayTypeView(tv_wechat)
        refreshUI()
    }

    /**
     * Fills the fare views from order. State 8 or 15 means payment is still due; state 15 shows
     * cancelMoney as the total. For example, cancelMoney 12.5 shows the formatted 12.5 followed by
     * "元".
     */
    private fun refreshUI() {
        when {
            //待支付
            order.state == 8 || order.state == 15 -> {
                ViewUtils.show(ll_pay)
            }
            else -> order.userEvaluation
        }

        tv_total_money.text =
            (if (order.state == 15) ViewUtils.format(order.cancelMoney) else ViewUtils.format(order.payMoney)) + "元"

        tv_start_address.text = order.depAddress
        tv_end_address.text = order.destAddress

        tv_start_price.text = ViewUtils.format(order.startFee) + "元"
        tv_mile.text = "公里数（" + ViewUtils.format(order.orderKm) + "km）"
        tv_mile_price.text = ViewUtils.format(order.orderFee) + "元"

        tv_time.text = "时长费（" + order.orderTimeMin + "min）"
        tv_time_price.text = ViewUtils.format(order.orderTimeFee) + "元"

        // The coupon is shown with a leading minus because it is subtracted from the fare.
        tv_distance.text = "-" + ViewUtils.format(order.couponMoney) + "元"

        tv_longFee.text = ViewUtils.format(order.longFee) + "元"
        tv_nightKmFe.text = ViewUtils.format(order.nightKmFee) + "元"
        tv_nightTimeFee.text = ViewUtils.format(order.nightTimeFee) + "元"
    }

    /**
     * Posts the userId stored in the default MMKV store to wallet/home and lets WalletInfoCallback
     * keep the balance.
     */
    private fun getWalletInfo() {
        val params = mapOf(Pair("id", MMKV.defaultMMKV().decodeString("userId")))
        ViewUtils.rxSchedule(
            ApiUrls.apiService.post("wallet/home", params.toRequestBody())
        ).subscribe(WalletInfoCallback(true, this, this))
    }

    /**
     * Replaces the tag list: a rating below 4 gives six complaint tags, and 4 or above gives four
     * praise tags. For example, 3.5 gives six tags and 4.0 gives four.
     */
    private fun getDefaultData(rating: Float) {
        evaluateOptions.clear()
        if (rating < 4) {
            evaluateOptions.add(EvaluateOption("导航绕路（堵车）"))
            evaluateOptions.add(EvaluateOption("道路不熟"))
            evaluateOptions.add(EvaluateOption("服务态度恶劣"))
            evaluateOptions.add(EvaluateOption("未提醒系安全带"))
            evaluateOptions.add(EvaluateOption("有吸烟"))
            evaluateOptions.add(EvaluateOption("没有穿工装"))
        } else {
            evaluateOptions.add(EvaluateOption("车内整洁"))
            evaluateOptions.add(EvaluateOption("活地图路准"))
            evaluateOptions.add(EvaluateOption("驾驶平稳"))
            evaluateOptions.add(EvaluateOption("态度好服务棒"))
        }
    }

    /**
     * The amount due depends on the state, and a null amount counts as 0.0, as does any other
     * state. For example, state 8 with payMoney 30 and a balance of 25.5 returns false.
     */
    private fun canUseBalance(): Boolean {
        val money = when (order.state) {
            8 -> order.payMoney ?: 0.0
            15 -> order.cancelMoney ?: 0.0
            else -> 0.0
        }
        return balanceMoney >= money
    }

    /**
     * Uses the same amount rule as the pay requests: cancelMoney for state 15, otherwise payMoney.
     * Dialog result type 1 carries the entered password on to balancePayWithPwd.
     */
    private fun showPayPwdDialog() {
        val money = if (order.state == 15) order.cancelMoney ?: 0.0 else order.payMoney ?: 0.0
        PayPasswordDialog().withArguments("money" to money.toString(), "msg" to "支付金额")
            .apply {
                setCallback { type, data ->
                    if (type == 1) balancePayWithPwd(data.toString())
                }
            }.show(childFragmentManager, "ppd")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //交易密码设置完成
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            payPwd = "1"
        }
    }

    private fun submitPayment() {
        when (payType) {
            -1 -> Toast.makeText(requireActivity(), "请选择支付方式", Toast.LENGTH_SHORT).show()
            // When no password is known yet, the wallet is queried again to find out whether one
            // exists before deciding what to show.
            0 -> if (payPwd.isNotEmpty()) showPayPwdDialog() else reloadWalletInfo()
            1 -> {
                // The app check comes first, so no payment request is sent when the client app is
                // missing.
                if (!PayUtil.checkSupportWeChat(context!!)) {
                    Toast.makeText(requireActivity(), "请先安装微信再支付", Toast.LENGTH_SHORT).show()
                    return
                }
                getWeChatPayInfo()
            }
            2 -> {
                if (!PayUtil.checkAliPayState(context!!)) {
                    Toast.makeText(requireActivity(), "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
                    return
                }
                getAliPayInfo()
            }
        }
    }

    /**
     * Same request as getWalletInfo, but it shows a loading view that cannot be cancelled and
     * sends the reply to PayPwdCallback.
     */
    private fun reloadWalletInfo() {
        showLoading(cancelable = false)
        val params = mapOf(Pair("id", MMKV.defaultMMKV().decodeString("userId")))
        ViewUtils.rxSchedule(
            ApiUrls.apiService.post("wallet/home", params.toRequestBody())
        ).subscribe(PayPwdCallback(true, this, this))
    }

    private fun selectPayTypeView(view: View) {
        for (v in payTypeViews) {
            v.isSelected = (v == view)
        }
    }

    /**
     * Copies payPwd from the wallet reply. A non-empty value opens the password dialog; an empty
     * one opens SetTradePwd2Activity with request code 5. A null reply does nothing.
     */
    class PayPwdCallback(private val isShowToast: Boolean, private val fragment: TripFinishedFragment, view: BaseView) :
        RespSubscriber<JsonObject>(view) {
        override fun onSuccess(data: JsonObject?, msg: String?) {
            data?.also {
                fragment.payPwd = JsonExt.optString(data, "payPwd")
                if (fragment.payPwd.isNotEmpty()) fragment.showPayPwdDialog()
                else fragment.startActivityForResult<SetTradePwd2Activity>(5)
            }
        }

        override fun showToast(): Boolean = isShowToast
    }

    /**
     * Sends the order number, the amount due and the password passed through ViewUtils.encrypt. A
     * null orderNo is sent as an empty string.
     */
    private fun balancePayWithPwd(pwd: String) {
        val money = if (order.state == 15) order.cancelMoney ?: 0.0 else order.payMoney ?: 0.0
        val orderNo = order.orderNo ?: ""
        showLoading(cancelable = false)
        val params = mapOf(
            Pair("orderNo", orderNo),
            Pair("payMoney", money.toString()),
            Pair("payPwd", ViewUtils.encrypt(pwd))
        )
        ViewUtils.rxSchedule(
            ApiUrls.apiService.post("od/userOrder/payOrderBalance", params.toRequestBody())
        ).subscribe(BalancePayCallback(true, this, this))
    }

    private fun getWeChatPayInfo() {
        val money = if (order.state == 15) order.cancelMoney ?: 0.0 else order.payMoney ?: 0.0
        val orderNo = order.orderNo ?: ""
        val body = "${getString(R.string.app_name)}乘车费用"
        showLoading(cancelable = false)
        val params = mapOf("orderNo" to orderNo, "body" to body, "price" to money.toString())
        // The params go in as a plain map, unlike the wallet and balance calls, which convert
        // theirs with toRequestBody.
        ViewUtils.rxSchedule(ApiUrls.apiService.post("pay/wechatPay", params))
            .subscribe(WeChatPayCallback(true, this))
    }

    private fun getAliPayInfo() {
        val money = if (order.state == 15) order.cancelMoney ?: 0.0 else order.payMoney ?: 0.0
        val orderNo = order.orderNo ?: ""
        // Only body has the amount appended; subject does not. For example, money 30.0 makes body
        // end in "30.0".
        val body = "${getString(R.string.app_name)}乘车费用$money"
        val subject = "${getString(R.string.app_name)}乘车费用"
        showLoading(cancelable = false)
        val params = mapOf(
            "orderNo" to orderNo,
            "subject" to subject,
            "body" to body,
            "price" to money.toString()
        )
        ViewUtils.rxSchedule(ApiUrls.apiService.post("pay/aliPay", params))
            .subscribe(AliPayCallback(true, this, this))
    }

    /**
     * Hides the pay panel in both cases. A paid cancellation (state 15) asks RCOrderDetailActivity
     * to change trip by orderId; otherwise the order moves to state 9, is redrawn, and the
     * activity is told the new state.
     */
    override fun onPaySuccess() {
        ViewUtils.hide(ll_pay)
        if (order.state == 15) {
            if (activity is RCOrderDetailActivity) {
                (activity as RCOrderDetailActivity).changeTrip(order.orderId ?: "")
            }
        } else {
            order.state = 9
            refreshUI()
            if (activity is RCOrderDetailActivity) {
                (activity as RCOrderDetailActivity).refreshState(order.state)
            }
        }
    }

    /**
     * Stores the reply's balanceMoney on the fragment; a null reply leaves the old value.
     */
    class WalletInfoCallback(private val isShowToast: Boolean, private val fragment: TripFinishedFragment, view: BaseView) :
        RespSubscriber<JsonObject>(view) {
        override fun onSuccess(data: JsonObject?, msg: String?) {
            data?.also {
                fragment.balanceMoney = JsonExt.optDouble(it, "balanceMoney")
            }
        }

        override fun showToast(): Boolean = isShowToast
    }

    /**
     * Parses the reply into PayInfo and hands it to PayUtil.weChatPay. It holds no fragment
     * reference, so it cannot touch the UI.
     */
    class WeChatPayCallback(private val isShowToast: Boolean, view: BaseView) :
        RespSubscriber<JsonObject>(view) {
        override fun onSuccess(data: JsonObject?, msg: String?) {
            data?.also {
                val payInfo = Gson().fromJson<PayInfo>(data, object : TypeToken<PayInfo>() {}.type)
                PayUtil.weChatPay(payInfo)
            }
        }

        override fun showToast(): Boolean = isShowToast
    }

    /**
     * Passes the reply's orderInfo string and the fragment's context to PayUtil.aliPay.
     */
    class AliPayCallback(private val isShowToast: Boolean, private val fragment: TripFinishedFragment, view: BaseView) :
        RespSubscriber<JsonObject>(view) {
        override fun onSuccess(data: JsonObject?, msg: String?) {
            data?.also {
                val info = JsonExt.optString(it, "orderInfo")
                PayUtil.aliPay(fragment.context!!, info)
            }
        }

        override fun showToast(): Boolean = isShowToast
    }

    /**
     * A success reply needs no data: any success leads straight to onPaySuccess.
     */
    class BalancePayCallback(
        private val isShowToast: Boolean,
        private val fragment: TripFinishedFragment,
        view: BaseView
    ) : RespSubscriber<String>(view) {
        override fun onSuccess(data: String?, msg: String?) {
            fragment.onPaySuccess()
        }

        override fun showToast(): Boolean = isShowToast

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // Error code 2, or code 1 with a message containing the password-error text, counts as
            // a wrong password. Action 0 reopens the password dialog, and any other action opens
            // ValidPhoneActivity with request code 3 and type 3.
            if (code == 2 || (code == 1 && msg.contains("支付密码错误"))) {
                val dialog = ConfirmDialog().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                dialog.setCallback { action, _ ->
                    when (action) {
                        0 -> fragment.showPayPwdDialog()
                        else -> fragment.startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
                    }
                }
                dialog.show(fragment.childFragmentManager, "cd")
            }
        }
    }

    override fun onDestroy() {
        // Both PayUtil registrations are released before super.onDestroy.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }

}
