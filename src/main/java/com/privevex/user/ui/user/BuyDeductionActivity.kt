/*
 * Screen for buying ride deduction credit: it loads the purchase tiers, lets the user pick one
 * tier and a payment channel, then creates an order and hands it to WeChat Pay or Alipay. Control
 * passes through a chain of subscribers: getData feeds DeductionListSubscriber, buy feeds
 * OrderSubscriber, OrderSubscriber calls getWeChatPayInfo or getAliPayInfo according to payType,
 * and those two feed the payment subscribers. The subscribers read and write this activity's
 * internal fields directly.
 */
package com.privevex.user.ui.user

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.formatMoney
import com.privevex.user.models.Deduction
import com.privevex.user.api.ApiUrls
import com.privevex.user.pay.PayListener
import com.privevex.user.ui.user.adapters.DeductionAdapter
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_buy_deduction.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class BuyDeductionActivity : TitleActivity() {
    /**
     * Read from MMKV only once, on first use in buy.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    internal var selectedDeduction: Deduction? = null
    // 1 = WeChat Pay, 2 = Alipay
    internal var payType = 1
    internal val deductions = ArrayList<Deduction>()
    internal val deductionAdapter by lazy { DeductionAdapter(deductions) }
    /**
     * Registered with PayUtil in onCreate and removed in onDestroy; the callback moves to the UI
     * thread before it starts BuySuccessActivity with request code 10.
     */
    private val payListener by lazy {
        object : PayListener {
            override fun onPaySuccess() {
                runOnUiThread { startActivityForResult<BuySuccessActivity>(10) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_deduction)
        title = "购买乘车抵扣金"
        tv_right.text = "购买记录"
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(this, 3)
        mRecyclerView.adapter = deductionAdapter
        tv_right.setOnClickListener { startActivity<BuyRecordsActivity>() }
        // The tapped tier becomes the selection only if its isSelected flag is already set when
        // the click arrives; otherwise the selection and the amounts stay unchanged.
        deductionAdapter.setOnItemClickListener { view, position ->
            deductions[position].apply {
                if (isSelected) {
                    selectedDeduction = this
                    refreshMoneyUI(buyMoney.formatMoney(), returnMoney.formatMoney(), ((buyMoney
                            ?: 0.0) + (returnMoney ?: 0.0)).formatMoney())
                }
            }
        }
        // The two channel buttons act as a radio pair: tapping the selected one does nothing, and
        // tapping the other swaps the selected flags and payType.
        tv_wechat.setOnClickListener {
            if (it.isSelected) return@setOnClickListener
            it.isSelected = true
            tv_alipay.isSelected = false
            payType = 1
        }

        tv_alipay.setOnClickListener {
            if (it.isSelected) return@setOnClickListener
            it.isSelected = true
            tv_wechat.isSelected = false
            payType = 2
        }

        // The checks run in order: a missing tier is reported before the channel is looked at, and
        // any payType other than 1 goes to Alipay.
        tv_buy_now.setOnClickListener {
            when {
                selectedDeduction == null -> toast("请选择购买金额")
                payType == -1 -> toast("请选择支付方式")
                payType == 1 -> weChatPay()
                else -> aliPay()
            }
        }
        tv_wechat.text = SpanBuilder("微信支付\n使用微信安全支付")
                .color(this, 0, 4, R.color.color_33)
                .build()

        tv_alipay.text = SpanBuilder("支付宝支付\n使用支付宝安全支付")
                .color(this, 0, 5, R.color.color_33)
                .build()
        PayUtil.addPayListener(payListener)
        // WeChat starts selected to match payType's default of 1, and the amounts show zero until
        // DeductionListSubscriber selects the first tier.
        tv_wechat.isSelected = true
        refreshMoneyUI("0", "0", "0")
        showDialog()
        getData()
    }

    /**
     * Example: buyMoney "100" gives "购买100元", which is six characters, so the span from index 2 to
     * 5 colors, enlarges to 18 and styles only the digits.
     */
    internal fun refreshMoneyUI(buyMoney: String, returnMoney: String, total: String) {
        val buyMoneyStr = "购买${buyMoney}元"
        tv_buy_money.text = SpanBuilder(buyMoneyStr)
                .color(this, 2, buyMoneyStr.length - 1, R.color.red)
                .size(2, buyMoneyStr.length - 1, 18)
                .style(2, buyMoneyStr.length - 1)
                .build()
        tv_tip.text = "送${returnMoney}元，可得${total}元余额"
    }

    private fun getData() {
        ApiUrls.apiService.post("expenseMoney/rule", mapOf())
                .applySchedulers()
                .subscribe(DeductionListSubscriber(true, this, this, this))
    }

    private fun weChatPay() {
        if (!PayUtil.checkSupportWeChat(this)) {
            toast("请先安装微信")
            return
        }

        buy()
    }

    private fun aliPay() {
        if (!PayUtil.checkAliPayState(this)) {
            toast("请先安装支付宝")
            return
        }

        buy()
    }

    /**
     * Second payment step, called from OrderSubscriber: it asks pay/wechatPay for the payment
     * parameters of the new order and charges the selected tier's buyMoney.
     */
    internal fun getWeChatPayInfo(orderNo: String) {
        val body = getString(R.string.app_name) + "乘车抵扣金"
        showDialog()
        ApiUrls.apiService.post("pay/wechatPay", mapOf("orderNo" to orderNo, "body" to body,
                "price" to "${selectedDeduction?.buyMoney}"))
                .applySchedulers()
                .subscribe(WeChatPaySubscriber(true, this, this))
    }

    internal fun getAliPayInfo(orderNo: String) {
        val body = getString(R.string.app_name) + "乘车抵扣金" + selectedDeduction?.buyMoney
        val title = getString(R.string.app_name) + "抵扣金购买"
        showDialog()
        ApiUrls.apiService.post("pay/aliPay", mapOf("orderNo" to orderNo,
                "subject" to title, "body" to body,
                "price" to "${selectedDeduction?.buyMoney}"))
                .applySchedulers()
                .subscribe(AliPaySubscriber(true, this, this, this))
    }

    /**
     * First payment step: it creates an order on expenseMoney/order from the selected tier,
     * sending its id, buy amount and return amount as strings.
     */
    private fun buy() {
        val body = mapOf("userId" to userId,
                "returnMoney" to "${selectedDeduction?.returnMoney}",
                "expenseMoneyRuleId" to "${selectedDeduction?.id}",
                "buyMoney" to "${selectedDeduction?.buyMoney}")
                .toRequestBody()
        ApiUrls.apiService.post("expenseMoney/order", body)
                .applySchedulers()
                .subscribe(OrderSubscriber(true, this, this, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result, including the one from BuySuccessActivity, is passed up with its data and
        // this screen finishes; any other result leaves the screen open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    override fun onDestroy() {
        PayUtil.removePayListener(payListener)
        super.onDestroy()
    }

}
