/*
 * Collects invoice details for a set of trips and submits an invoice request, taking payment of
 * the postage by balance, WeChat or Alipay unless the trip total reaches the free-postage
 * threshold. Radio buttons, the area dialog and debounced text watchers all write into one Invoice
 * object, mInvoice, and each change calls checkState to enable or disable submit. Submit validates
 * the tax number and email, then calls createOrder when money reaches a positive fullMoney and pay
 * otherwise. Both post mInvoice to invoice/apply but hand the response to different subscribers. A
 * payment reported through PayListener opens the success screen, and that screen's OK result
 * finishes this one.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.widget.TextView
import android.widget.Toast
import android.view.View

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.addTo
import cn.kt.baselib.utils.applyFlowableSchedulers
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.jakewharton.rxbinding2.widget.RxTextView
import com.privevex.user.api.ApiUrls
import com.privevex.user.dialog.SelectAreaDialog
import com.privevex.user.models.Invoice
import com.privevex.user.pay.PayListener
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R

import kotlinx.android.synthetic.main.activity_perfect_invoice_info.*

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * 完善开票信息页面
 */
class PerfectInvoiceInfoActivity : TitleActivity(), PayListener {
    // The response subscribers reach the screen's state and steps through these.
    companion object {
        /**
         * Each helper taking a nullable activity dereferences it with !!, so passing null throws
         * NullPointerException instead of being ignored.
         */
        fun setInvoiceId(a: PerfectInvoiceInfoActivity?, v: String) { a!!.invoiceId = v }
        fun getMoney(a: PerfectInvoiceInfoActivity?) = a!!.money
        fun getFullMoney(a: PerfectInvoiceInfoActivity?) = a!!.fullMoney
        fun getPayType(a: PerfectInvoiceInfoActivity?) = a!!.payType
        fun setPayType(a: PerfectInvoiceInfoActivity?, v: Int) { a!!.payType = v }
        fun getTradePwd(a: PerfectInvoiceInfoActivity?) = a!!.tradePwd
        fun setTradePwd(a: PerfectInvoiceInfoActivity?, v: String) { a!!.tradePwd = v }
        fun getBalanceMoney(a: PerfectInvoiceInfoActivity?) = a!!.balanceMoney
        fun setBalanceMoney(a: PerfectInvoiceInfoActivity?, v: Double) { a!!.balanceMoney = v }
        fun canUseBalance(a: PerfectInvoiceInfoActivity?) = a!!.canUseBalance()
        fun selectPayTypeView(a: PerfectInvoiceInfoActivity?, v: View) = a!!.changePayTypeUI(v)
        fun getWeChatPayInfoFor(a: PerfectInvoiceInfoActivity?, orderNo: String) = a!!.getWeChatPayInfo(orderNo)
        fun getAliPayInfoFor(a: PerfectInvoiceInfoActivity?, orderNo: String) = a!!.getAliPayInfo(orderNo)
        /**
         * These two take a non-null activity, so null is rejected at compile time rather than at
         * run time.
         */
        fun showPayPwdDialogFor(a: PerfectInvoiceInfoActivity, orderNo: String) = a.showPayPwdDialog(orderNo)
        fun checkPayPwdFor(a: PerfectInvoiceInfoActivity, orderNo: String) = a.checkPayPwd(orderNo)
    }

    //已开票的订单id串联字符
    private val ids: String by lazy {
        // Read from the intent once, on first access, and copied into mInvoice.orderIds near the
        // end of onCreate.
        intent.getStringExtra("ids")
    }

    //总金额
    private val money: Double by lazy {
        // A missing extra gives 0.0. The value becomes mInvoice.invoiceMoney and feeds both
        // free-postage tests and the 200 threshold in checkState.
        intent.getDoubleExtra("money", 0.0)
    }

    //免邮费的最低金额
    private val fullMoney: Double by lazy {
        // When this is 0 or negative, postage is never waived, because every free-postage test
        // also requires fullMoney > 0.
        intent.getDoubleExtra("fullMoney", 0.0)
    }

    //邮寄费
    private val postFee: Double by lazy {
        intent.getDoubleExtra("", 0.0)
    }

    //开票的行程信息
    private val invoiceTrip: Invoice by lazy {
        // A missing or wrongly typed extra makes this cast throw on first access. The object is
        // handed unchanged to ViewInvoiceTripActivity.
        intent.getSerializableExtra("data") as Invoice
    }

    //发票抬头类型 0-公司 1-个人
    private var titleType: Int = 0

    //余额
    private var balanceMoney = 0.0

    //支付类型 0-余额 1-微信 2-支付宝
    private var payType = -1

    // The wallet's payPwd: empty while none is set
    private var tradePwd = ""

    // The applied invoice's id, for its detail after payment
    private var invoiceId = ""

    //发票类型 0-电子发票 1-纸质发票
    private var type = 1

    //发票信息
    private val mInvoice = Invoice()

    //其它信息标志
    private var moreMark = ""

    //其它信息地址
    private var moreAddress = ""

    //其它信息银行
    private var moreBank = ""

    //支付方式布局数组
    private val payTypeViews: Array<TextView> by lazy {
        // The array order follows the payType codes 0, 1 and 2, but changePayTypeUI selects by
        // view identity, not by index.
        arrayOf(
                tv_balance_pay,
                tv_wechat,
                tv_alipay
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_invoice_info)
        setTitle("完善开票信息")
        // initWeChatPay and addPayListener are undone in onDestroy, which removes the listener and
        // calls unregisterApp before super.onDestroy.
        PayUtil.initWeChatPay(this, "")
        PayUtil.addPayListener(this)

        // The title bar gets no shadow at the top of the scroll and a 5dp shadow once content has
        // scrolled under it.
        mScrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            //设置阴影
            if (scrollY == 0) {
                ViewCompat.setElevation(getTitleBar(), 0f)
            } else {
                ViewCompat.setElevation(getTitleBar(), dip(5).toFloat())
            }
        }
        // Each radio listener acts only when its button becomes checked, so the uncheck event of
        // the other button in the pair does nothing.
        rb_type_electronic.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                type = 0
                // Hiding the address block matches checkState, where type == 0 short-circuits the
                // receiver, contact, area and address checks.
                ll_receiving_address.gone()
                mInvoice.type = type
                checkState()
            }
        }
        rb_type_paper.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                type = 1
                ll_receiving_address.visible()
                mInvoice.type = type
                checkState()
            }
        }
        rb_company.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                titleType = 0
                // Company titles show the tax number field, and checkState then requires a tax
                // number.
                ll_tax_number.visible()
                mInvoice.titleType = titleType.toString()
                checkState()
            }
        }
        rb_personal.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                titleType = 1
                // Personal titles hide the tax number. Any value already typed stays in
                // mInvoice.taxNumber, but neither checkState nor submit checks it for titleType 1.
                ll_tax_number.gone()
                mInvoice.titleType = titleType.toString()
                checkState()
            }
        }
        //选择所在地
        tv_user_city1.setOnClickListener {
            val d = SelectAreaDialog()
            // Only selections reported with code 1 update the label, mInvoice.area and the submit
            // state.
            d.setOnSelectListener { code, area ->
                if (code == 1) {
                    tv_user_city1.text = area
                    mInvoice.area = area
                    checkState()
                }
            }
            d.show(supportFragmentManager, "")
        }
        //抬头设置
        RxTextView.afterTextChangeEvents(et_title)
                .debounce(300, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe {
                    // Because of the 300 ms debounce, mInvoice trails the text field. A submit
                    // tapped within 300 ms of the last keystroke sees the previous value. A null
                    // editable stores null, which checkState treats as empty.
                    mInvoice.title = it.editable()?.toString()
                    checkState()
                }.addTo(this)
        //公司税号
        RxTextView.afterTextChangeEvents(et_tax_number)
                .debounce(300, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe {
                    mInvoice.taxNumber = it.editable()?.toString()
                    checkState()
                }.addTo(this)

        //收件人
        RxTextView.afterTextChangeEvents(et_user_name)
                .debounce(300, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe {
                    mInvoice.receiver = it.editable()?.toString()
                    checkState()
                }.addTo(this)
        //收件人联系方式
        RxTextView.afterTextChangeEvents(et_user_phone)
                .debounce(300, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe {
                    mInvoice.contact = it.editable()?.toString()
                    checkState()
                }.addTo(this)

        //详细地址
        RxTextView.afterTextChangeEvents(et_user_address)
                .debounce(300, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe {
                    mInvoice.address = it.editable()?.toString()
                    checkState()
                }.addTo(this)

        //邮箱地址
        RxTextView.afterTextChangeEvents(et_email)
                .debounce(300, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe {
                    mInvoice.email = it.editable()?.toString()
                    checkState()
                }.addTo(this)

        //其他信息
        tv_more_info.setOnClickListener {
            startActivityForResult<MoreInvoiceInfoActivity>(0)
        }

        tv_total_money.setOnClickListener {
            // The total amount is tappable and lists the invoiced trips from the intent's data
            // extra.
            startActivity<ViewInvoiceTripActivity>("data" to invoiceTrip)
        }
        //余额支付
        tv_balance_pay.setOnClickListener {
            // For example, a balance of 5.0 against a postFee of 8.0 fails canUseBalance, so
            // payType and the selection stay unchanged and only the toast appears.
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                Toast.makeText(this, "余额不足，请先充值或使用其他支付方式", Toast.LENGTH_SHORT).show()
            }
        }

        //微信支付
        tv_wechat.setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        //阿里支付
        tv_alipay.setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }
        //去充值
        tv_charge_balance.setOnClickListener {
            startActivityForResult<BuyDeductionActivity>(2)
        }
        //提交
        tv_submit.setOnClickListener {
            // Only company titles (0) are checked here. For example, a tax number of 18 characters
            // passes and 16 fails. A null taxNumber fails every comparison, because null never
            // equals an Int, so it also shows the toast.
            when (titleType) {
                //公司
                0 -> {
                    if (mInvoice.taxNumber?.length == 15 || mInvoice.taxNumber?.length == 18
                            || mInvoice.taxNumber?.length == 17 || mInvoice.taxNumber?.length == 20
                    ) {
                    } else {
                        Toast.makeText(this, "请输入正确的税号", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
            }

            // Email is checked for every invoice type, even though checkState does not require it.
            if (mInvoice.email.isNullOrEmpty()) {
                Toast.makeText(this, "邮箱地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!isValidEmail(mInvoice.email)) {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // For example, money 250 with fullMoney 200 waives postage and goes straight to
            // createOrder. With fullMoney 0, every submit goes through pay and needs a payment
            // method.
            if (money >= fullMoney && fullMoney > 0) {
                createOrder()
            } else {
                pay()
            }

        }

        rb_type_electronic.text = SpanBuilder("电子发票\n最快5分钟开具")
                .textSize(4, 12, 12)
                .build()

        rb_type_paper.text = SpanBuilder("纸质发票\n预计5天内到达")
                .textSize(4, 12, 12)
                .build()

        tv_wechat.text = SpanBuilder("")
                .color(this@PerfectInvoiceInfoActivity, 0, 4, R.color.color_33)
                .build()

        tv_alipay.text = SpanBuilder("")
                .color(this@PerfectInvoiceInfoActivity, 0, 5, R.color.color_33)
                .build()

        if (fullMoney > 0) {
            val fee = "${postFee.format("##.##")}"
            val text = "${fullMoney.format("##.##")}" + "" + fee + ""
            tv_post_fee.text = SpanBuilder(text)
                    .color(this@PerfectInvoiceInfoActivity, text.length - fee.length - 1, text.length, R.color.red)
                    .build()
        } else {
            val fee = "${postFee.format("##.##")}"
            val text = "" + fee + ""
            tv_post_fee.text = SpanBuilder(text)
                    .color(this@PerfectInvoiceInfoActivity, text.length - fee.length - 1, text.length, R.color.red)
                    .build()
        }

        // This runs after the listeners are attached, so a change event sets type 1. The next
        // three lines repeat that listener's effects so mInvoice is filled even if no change event
        // fires.
        rb_type_paper.isChecked = true
        ll_receiving_address.visible()
        mInvoice.type = type
        mInvoice.titleType = titleType.toString()
        mInvoice.orderIds = ids
        // The same stored userId is sent by getWalletInfo and checkPayPwd.
        mInvoice.userId = MMKV.defaultMMKV().decodeString("userId")

        // This repeats the submit test. When postage is free, mInvoice carries postFee 0.0 and the
        // payment section is hidden, since pay is never reached.
        if (money >= fullMoney && fullMoney > 0) {
            mInvoice.postFee = 0.0
            rl_pay.gone()
        } else {
            rl_pay.visible()
            mInvoice.postFee = postFee
        }

        mInvoice.invoiceMoney = money
        "${money.format()}".let {
            tv_total_money.text = SpanBuilder(it)
                    .color(this@PerfectInvoiceInfoActivity, 0, it.length - 1, R.color.colorAccent)
                    .build()
        }
        // WeChat is the default method. Once payType leaves -1, the last clause of checkState is
        // true for the rest of the screen's life.
        payType = 1
        changePayTypeUI(tv_wechat)
        // The wallet request starts last, after mInvoice and the pay UI are set up. Its response
        // is handled by BalanceInfoSubscriber.
        getWalletInfo()
    }

    /**
     * 获取钱包信息
     */
    private fun getWalletInfo() {
        val map = mapOf(
                "" to MMKV.defaultMMKV().decodeString("userId")
        )
        ApiUrls.instance.apiService.post(
                "wallet/home", map.toRequestBody()
        ).applyFlowableSchedulers()
                .subscribe(
                        BalanceInfoSubscriber(
                                true, this, this, this
                        )
                )
    }

    /**
     * 检查提交按钮状态
     */
    private fun checkState() {
        // Inside each parenthesised group, && binds tighter than ||. So type == 0 alone satisfies
        // the address part, while a paper invoice needs all four address fields. The final clause
        // passes when money is at least 200 or a method is chosen. For example, a personal
        // electronic invoice with a title and payType 1 enables submit.
        tv_submit.isEnabled =
                when (titleType) {
                    0 -> !mInvoice.title.isNullOrEmpty() &&
                            !mInvoice.taxNumber.isNullOrEmpty() && (type == 0 || !mInvoice.receiver.isNullOrEmpty() &&
                            !mInvoice.contact.isNullOrEmpty() && !mInvoice.area.isNullOrEmpty() &&
                            !mInvoice.address.isNullOrEmpty()) && (money >= 200 || payType != -1)
                    else -> !mInvoice.title.isNullOrEmpty() &&
                            (type == 0 || !mInvoice.receiver.isNullOrEmpty() &&
                            !mInvoice.contact.isNullOrEmpty() && !mInvoice.area.isNullOrEmpty() &&
                            !mInvoice.address.isNullOrEmpty()) &&
                            (money >= 200 || payType != -1)
                }
    }

    /**
     * 当前余额可否抵消
     */
    private fun canUseBalance(): Boolean {
        // Balance is compared with the postage fee only, not with money, since postage is the only
        // amount charged here.
        return balanceMoney >= postFee
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                //其它信息
                0 -> {
                    // Empty extras become empty strings. For example, mark and bank filled with
                    // address empty gives num 2, and that count is shown on tv_more_info.
                    data?.let {
                        moreMark = it.getStringExtra("mark") ?: ""
                        moreAddress = it.getStringExtra("address") ?: ""
                        moreBank = it.getStringExtra("bank") ?: ""
                        mInvoice.mark = moreMark
                        mInvoice.contactInfo = moreAddress
                        mInvoice.bankInfo = moreBank
                        //计算填写了多少选信息
                        val moreInfo = arrayOf(moreMark, moreAddress, moreBank)
                        val filled = moreInfo.filter {
                            it.isNotEmpty()
                        }
                        val num = filled.size
                        if (num <= 0) {
                            tv_more_info.text = ""
                        } else {
                            tv_more_info.text = "${num}"
                        }
                    }
                }
                5 -> {
                    // Any OK result for request 5 sets tradePwd to a non-empty value, which marks
                    // a pay password as present.
                    tradePwd = "1"
                }
                //完成
                10 -> {
                    // Request 10 comes from onPaySuccess. Passing OK up and finishing closes this
                    // form after the success screen.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

            }
        }
    }

    /**
     * 显示支付密码输入框
     */
    private fun showPayPwdDialog(orderNo: String) {
        // The dialog is told the amount as postFee, matching the payMoney that balancePay later
        // sends.
        val payPwdDialog = PayPasswordDialog()
        payPwdDialog.withArguments(
                "money" to "$postFee",
                "msg" to ""
        )
        // Only callback type 1 triggers payment. Any other type closes the flow without a request.
        payPwdDialog.setCallback { type, pwd ->
            if (type == 1) {
                balancePay(orderNo, "$pwd")
            }
        }
        payPwdDialog.show(supportFragmentManager, "")
    }

    /**
     * 支付
     */
    private fun pay() {
        // Each branch with a check returns early when the check fails, so apply runs only with a
        // chosen method whose app check passed. Balance needs no check here because its button
        // already required canUseBalance.
        when (payType) {
            -1 -> {
                Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show()
                return
            }
            //余额支付
            0 -> {
                apply()
            }
            //微信
            1 -> {
                //检查微信有没有安装以及是否支持支付
                if (!PayUtil.checkSupportWeChat(this)) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    return
                }
                apply()
            }
            //支付宝
            2 -> {
                //检查是否安装了支付宝
                if (!PayUtil.checkAliPayState(this)) {
                    Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
                    return
                }
                apply()
            }
        }
    }

    /**
     * 申请开票
     */
    private fun apply() {
        // The first subscriber argument is false here and true for the other requests. The rest of
        // the flow after the apply response is left to OrderPaySubscriber.
        showLoading()
        ApiUrls.instance.apiService.post(
                "invoice/apply",
                mInvoice.toMap().toRequestBody()
        ).applyFlowableSchedulers()
                .subscribe(
                        OrderPaySubscriber(
                                false, this, this, this
                        )
                )
    }

    /**
     * 创建订单
     */
    private fun createOrder() {
        showLoading()
        // The endpoint and body are identical to apply. Only the subscriber differs, so the
        // free-postage and paid paths diverge only in how the response is handled.
        ApiUrls.instance.apiService.post(
                "invoice/apply",
                mInvoice.toMap().toRequestBody()
        ).applyFlowableSchedulers()
                .subscribe(
                        OrderIdSubscriber(
                                true, this, this, this
                        )
                )
    }

    /**
     * 检查支付密码
     */
    private fun checkPayPwd(orderNo: String) {
        // This posts the same wallet/home request as getWalletInfo, with a non-cancelable loading
        // dialog. It passes orderNo on to TradePwdCheckSubscriber so the check can continue with
        // that order.
        showLoading(cancelable = false)
        val map = mapOf(
                "" to MMKV.defaultMMKV().decodeString("userId")
        )
        ApiUrls.instance.apiService.post(
                "wallet/home", map.toRequestBody()
        ).applyFlowableSchedulers()
                .subscribe(
                        TradePwdCheckSubscriber(
                                true, this, this, this, orderNo
                        )
                )
    }

    /**
     * 余额支付
     */
    private fun balancePay(orderNo: String, password: String) {
        // The password is sent through the encrypt extension, never as entered. payMoney is the
        // postage, not the invoice total.
        showLoading(cancelable = false)
        val map = mapOf(
                "orderNo" to orderNo,
                "payMoney" to "$postFee",
                "" to password.encrypt()
        )
        ApiUrls.instance.apiService.post(
                "invoice/payOrderBalance", map.toRequestBody()
        ).applyFlowableSchedulers()
                .subscribe(
                        BalancePaySubscriber(
                                true, this, this, this, this, orderNo
                        )
                )
    }

    /**
     * 获取微信支付信息
     */
    private fun getWeChatPayInfo(orderNo: String) {
        // The price is the postage as a string, so WeChat is charged only postFee for this order
        // number.
        showLoading(cancelable = false)
        ApiUrls.instance.apiService.post(
                "pay/wechatPay", mapOf(
                "orderNo" to orderNo,
                "body" to "",
                "price" to "$postFee"
        )
        ).applyFlowableSchedulers()
                .subscribe(
                        PerfectInvoiceInfoSubscriber(
                                true, this, this
                        )
                )
    }

    /**
     * 获取支付宝签名信息
     */
    private fun getAliPayInfo(orderNo: String) {
        // Both body and price carry postFee, and the subject is built from the app name.
        val subject = getString(R.string.app_name) + ""

        showLoading(cancelable = false)
        ApiUrls.instance.apiService.post(
                "pay/aliPay", mapOf(
                "orderNo" to orderNo,
                "subject" to subject,
                "body" to "$postFee",
                "price" to "$postFee"
        )
        ).applyFlowableSchedulers()
                .subscribe(
                        OrderInfoPaySubscriber(
                                true, this, this, this
                        )
                )
    }

    override fun onPaySuccess() {
        // This is called through the listener registered in onCreate. invoiceId must already be
        // set, through the companion setter, for the success screen to receive it. Request code 10
        // leads onActivityResult to finish this screen.
        startActivityForResult<InvoiceSuccessActivity>(10, "id" to invoiceId)
    }

    /**
     * 选择支付方式
     */
    private fun changePayTypeUI(v: View) {
        // Exactly one view, the one passed in, ends up selected. The payType already set by the
        // caller is written to mInvoice as a string before the submit state is rechecked.
        payTypeViews.forEach {
            it.isSelected = it == v
        }
        mInvoice.payType = "$payType"
        checkState()
    }

    /**
     * 检查邮箱是否合法
     */
    private fun isValidEmail(email: String?): Boolean {
        if (email.isNullOrEmpty()) return false
        val regex = Pattern.compile("")
        val matcher = regex.matcher(email)
        // find accepts a match anywhere in the string, not only a match of the whole address.
        return matcher.find()
    }

    override fun onDestroy() {
        // The listener is removed before destruction so PayUtil no longer calls into a destroyed
        // activity.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
