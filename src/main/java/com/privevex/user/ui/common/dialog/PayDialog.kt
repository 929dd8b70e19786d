/*
 * Bottom sheet that pays an order's amount by balance, WeChat or Alipay. On view creation it shows
 * the amount and wires three exclusive option views to payType by index. It also registers a
 * PayUtil listener and fetches the wallet balance and pay-password state, which pay() then
 * branches on. WeChat and Alipay finish through PayUtil's listener, while balance goes through
 * PayPasswordDialog and balancePay. Every exit runs through close, and the listener registered in
 * onViewCreated is removed in onDestroy.
 */
package com.privevex.user.ui.common.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.getDouble
import cn.kt.baselib.utils.getString
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.pay.PayListener
import com.privevex.user.ui.user.AliPaySubscriber
import com.privevex.user.ui.user.SetTradePwd2Activity
import com.privevex.user.ui.user.WeChatPaySubscriber
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_pay.*
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

/**
 * Prepayment of an order: arguments "money" (Double) and "orderNo". Pays by balance (with the pay
 * password), WeChat or Alipay; calls back (1, null) once paid, (-1, null) when closed unpaid.
 */
class PayDialog : BottomDialog<String>(R.layout.dialog_pay) {
    /**
     * Read lazily so the arguments are set before first use; missing ones fall back to 0.0 and an
     * empty order number.
     */
    private val money by lazy { arguments?.getDouble("money") ?: 0.0 }
    private val orderNo by lazy { arguments?.getString("orderNo") ?: "" }
    // 0 balance, 1 WeChat, 2 Alipay
    private var payType = 0
    /**
     * Both are filled by wallet/home. Until it answers, payPwd stays empty, so a balance pay()
     * opens the password setup screen instead of paying.
     */
    private var balance = 0.0
    private var payPwd = ""
    /**
     * PayUtil calls this when a WeChat or Alipay payment completes. close is hopped onto the UI
     * thread, and nothing happens if the fragment has no activity by then.
     */
    private val payListener = object : PayListener {
        override fun onPaySuccess() {
            activity?.runOnUiThread { close(1) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps can't dismiss it, so tv_close (code -1) and a completed
        // payment (code 1) are the exits this class offers.
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_money.text = "¥${ViewUtils.format(money)}"
        // The list order fixes payType: index 0 is balance, 1 WeChat, 2 Alipay. Tapping one
        // selects it and deselects the other two.
        val options = listOf(tv_balance_pay, tv_wechat, tv_alipay)
        options.forEachIndexed { i, v ->
            v.setOnClickListener {
                payType = i
                options.forEach { o -> o.isSelected = o == v }
            }
        }
        // Balance starts selected to match payType's initial 0.
        tv_balance_pay.isSelected = true
        tv_close.setOnClickListener { close(-1) }
        tv_pay.setOnClickListener { pay() }
        PayUtil.addPayListener(payListener)
        // The answer sets balance and whether a pay password exists, which pay() needs for the
        // balance path.
        ApiUrls.apiService.post("wallet/home", mapOf("id" to MMKV.defaultMMKV().decodeString("userId")).toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    balance = resp.getDouble("balanceMoney")
                    payPwd = resp.getString("payPwd")
                    tv_balance_pay?.text = "余额支付（余额¥${ViewUtils.format(balance)}）"
                }
            })
    }

    /**
     * The when is checked top to bottom, and the last three branches only run for payType 0. For
     * WeChat, a missing app only toasts. For balance, no password opens SetTradePwd2Activity with
     * request 5, and a balance below the amount is refused (balance 10.0 against money 12.5
     * toasts). Otherwise PayPasswordDialog asks for the password, and only its callback type 1
     * pays.
     */
    private fun pay() {
        val price = ViewUtils.format(money)
        val body = getString(R.string.app_name) + "车费"
        when {
            payType == 1 && !PayUtil.checkSupportWeChat(requireContext()) -> toast("请先安装微信")
            payType == 1 -> ApiUrls.apiService.post("pay/wechatPay", mapOf("orderNo" to orderNo, "body" to body, "price" to price))
                .applySchedulers().subscribe(WeChatPaySubscriber(true, this, this))
            payType == 2 -> ApiUrls.apiService.post("pay/aliPay", mapOf("orderNo" to orderNo, "subject" to body, "body" to body, "price" to price))
                .applySchedulers().subscribe(AliPaySubscriber(true, this, this, requireActivity() as BaseActivity))
            payPwd.isEmpty() -> startActivityForResult<SetTradePwd2Activity>(5)
            balance < money -> toast("余额不足")
            else -> PayPasswordDialog().withArguments("money" to price, "msg" to "支付金额").apply {
                setCallback { type, pwd -> if (type == 1) balancePay(pwd.toString()) }
            }.show(childFragmentManager, "ppd")
        }
    }

    /**
     * The password is passed through ViewUtils.encrypt before posting. Only a successful response
     * closes with 1; the dialog stays open otherwise.
     */
    private fun balancePay(pwd: String) {
        showLoading()
        ApiUrls.apiService.post("pay/balancePay", mapOf("orderNo" to orderNo, "payMoney" to ViewUtils.format(money),
            "payPwd" to ViewUtils.encrypt(pwd)).toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<Any>(this) {
                override fun onSuccess(resp: Any?, msg: String?) = close(1)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // pay() only checks payPwd for emptiness, so any non-empty value makes the next balance
        // pay skip the setup screen.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) payPwd = "1"
    }

    private fun close(code: Int) {
        // Dismisses first, then reports the code; the callback's second argument is always null
        // here.
        dismissDialog()
        callback?.invoke(code, null)
    }

    override fun onDestroy() {
        // Pairs with addPayListener in onViewCreated so PayUtil no longer calls this fragment
        // after it is destroyed.
        PayUtil.removePayListener(payListener)
        super.onDestroy()
    }
}
