/*
 * Shows one invoice's details and lets the user pay its postage fee by WeChat or Alipay. onCreate
 * registers this activity as a pay listener, wires the click handlers, and then loads the invoice
 * from either a serialized "data" extra or an id extra. getData posts to invoice/detail, and
 * InvoiceSubscriber writes the response into mInvoice and calls updateViews. Choosing a pay method
 * sets payType, and tv_pay then asks the server for payment parameters for mInvoice.orderNo priced
 * at mInvoice.postFee. onPaySuccess reloads the invoice, and onDestroy drops the listener
 * registration.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.view.View
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.formatNumber
import cn.kt.baselib.utils.formatTo
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.ioMain
import cn.kt.baselib.utils.parseDate
import cn.kt.baselib.utils.visible
import com.privevex.user.pay.PayListener
import com.privevex.user.models.Invoice
import com.privevex.user.api.ApiUrls
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_invoice_detail.*
import org.jetbrains.anko.startActivity

//发票详情页
class InvoiceDetailActivity : TitleActivity(), PayListener {

    /**
     * -1 means no method is chosen yet, so tv_pay only shows a prompt until the WeChat view (1) or
     * the Alipay view (2) is tapped.
     */
    private var payType: Int = -1
    /**
     * Lazy because the synthetic view references only resolve after setContentView in onCreate;
     * changePayTypeUI walks this array so that only one view stays selected.
     */
    private val payTypeViews by lazy {
        arrayOf(
            tv_balance_pay,
            tv_wechat,
            tv_alipay
        )
    }
    // internal so that the response subscribers can store the loaded invoice
    internal var mInvoice = Invoice()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_detail)
        setTitle("");

        //init
        PayUtil.instance.initWeChatPay(this, "")
        // Paired with removePayListener in onDestroy, so this activity gets onPaySuccess only
        // while it is alive.
        PayUtil.instance.addPayListener(this)
        //bind data, click events
        tv_view_express.setOnClickListener {
        }
        tv_invoice_trips.setOnClickListener {
            // Passes the whole invoice along with its id, so the trip screen receives the loaded
            // data.
            startActivity<ViewInvoiceTripActivity>("" to mInvoice.id, "data" to mInvoice)
        }
        tv_wechat.setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        tv_alipay.setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }
        tv_pay.setOnClickListener {
            when (payType) {
                -1 -> {
                    Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show()
                }
                1 -> {
                    if (!PayUtil.instance.checkSupportWeChat(this)) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        getWeChatPayInfo(mInvoice.orderNo ?: "")
                    }
                }
                2 -> {
                    if (!PayUtil.instance.checkAliPayState(this)) {
                        Toast.makeText(this, "", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        getAliPayInfo(mInvoice.orderNo ?: "")
                    }
                }
            }
        }

        //fetch data
        showLoading()
        if (intent.hasExtra("data")) {
            // The passed invoice fills mInvoice at once, but it is still refreshed from the server
            // by its id.
            mInvoice = intent.getSerializableExtra("data") as Invoice
            getData(mInvoice.id ?: "")
        } else if (intent.hasExtra("")) {
            getData(intent.getStringExtra(""))
        }


    }

    private fun getData(id: String) {
        showLoading()
        // Read from MMKV under "userId" and sent as-is in the request body.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ApiUrls.instance.apiService.post(
            "invoice/detail",
            mapOf("userId" to userId, "" to id).toRequestBody()
        )
            .ioMain()
            .subscribe(InvoiceSubscriber(true, this, this, this))
    }

    /**
     * Called by InvoiceSubscriber after it replaces mInvoice; the tax number rows show only when
     * titleType is "0".
     */
    internal fun updateViews() {
        tv_address.text = mInvoice.address
        tv_receiver_name.text = "${mInvoice.receiver}   ${mInvoice.contact}"
        tv_invoice_title.text = mInvoice.title
        if (mInvoice.titleType == "0") {
            visible(tv_invoice_taxNumber1)
            visible(tv_invoice_taxNumber)
        } else {
            gone(tv_invoice_taxNumber1)
            gone(tv_invoice_taxNumber)
        }
        tv_invoice_taxNumber.text = mInvoice.taxNumber
        tv_invoice_content.text = mInvoice.mark
        tv_invoice_money.text = mInvoice.invoiceMoney.formatNumber()
        tv_invoice_time.text =
            mInvoice.createTime?.parseDate()?.formatTo("yyyy年MM月dd日 HH:mm")
        tv_invoice_trips.text = "${mInvoice.list.size}"
        // When state is 3, the status text, express company and tracking number are joined with no
        // separator; every other state shows only stateStr.
        tv_express_msg.text =
            if ((mInvoice.state ?: -1) == 3) "${mInvoice.stateStr}${mInvoice.express}${mInvoice.postNumber}" else mInvoice.stateStr
        tv_express_time.text = mInvoice.createTime
        // A null state counts as -1, so the payment section is hidden only when state is exactly
        // 0.
        if ((mInvoice.state ?: -1) == 0) gone(rl_pay) else visible(rl_pay)
    }

    private fun changePayTypeUI(view: View) {
        payTypeViews.forEach {
            // Compares by view identity: the tapped view becomes selected and the others are
            // cleared.
            it.isSelected = (it == view)
        }
        // Stored as text, for example "2" after tapping tv_alipay.
        mInvoice.payType = payType.toString()
    }

    private fun getWeChatPayInfo(orderNo: String) {
        // The charged amount is the postage fee, not invoiceMoney.
        val price = mInvoice.postFee
        // The loading dialog can't be dismissed while the payment parameters are being fetched.
        showLoading(canCancel = false)
        val params = mapOf(
            "orderNo" to orderNo,
            "body" to "",
            "price" to "$price"
        )
        ApiUrls.instance.apiService.post(
            "pay/wechatPay",
            params
        ).ioMain()
            .subscribe(WeChatPaySubscriber(true, this, this))
    }

    private fun getAliPayInfo(orderNo: String) {
        val price = mInvoice.postFee
        showLoading(canCancel = false)
        val params = mapOf(
            "orderNo" to orderNo,
            "subject" to getString(R.string.app_name),
            "body" to "$price",
            "price" to "$price"
        )
        ApiUrls.instance.apiService.post(
            "pay/aliPay",
            params
        ).ioMain()
            .subscribe(AliPaySubscriber(true, this, this, this))
    }

    override fun onPaySuccess() {
        // Reloading refreshes state, which updateViews uses to decide whether the payment section
        // stays visible.
        getData(mInvoice.id ?: "")
    }

    override fun onDestroy() {
        PayUtil.instance.removePayListener(this)
        // Runs after the listener is removed, so no payment callback reaches this finishing
        // activity.
        PayUtil.instance.unregisterApp()
        super.onDestroy()
    }
}
