/*
 * Shows the end-of-trip screen for a replace-car order. Depending on the order's state and whether
 * it already has an evaluation, it shows a payment panel, an editable rating form, or the stored
 * rating as read-only. pay() dispatches on the chosen channel. For WeChat or Alipay it asks the
 * server for order data and hands it to PayUtil; for a balance payment it checks for a wallet
 * password, then asks for it. Finished payments come back through the PayListener callback
 * onPaySuccess. The rating bar, refreshUI and the adapter all read and rebuild one shared option
 * list, and nested subscriber classes hold the fragment and write server replies back into its
 * fields.
 */
package com.privevex.user.ui.replace_car.fragments

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.view.View
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.aT
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.md5
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import cn.kt.baselib.view.BaseView
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.pay.PayListener
import com.privevex.user.models.EvaluateOption
import com.privevex.user.models.Order
import com.privevex.user.models.PayInfo
import com.privevex.user.models.UserEvaluate
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.adapter.EvaluateOptionAdapter
import com.privevex.user.ui.replace_car.RCOrderDetailActivity
import com.privevex.user.ui.user.SetTradePwd2Activity
import com.privevex.user.ui.user.ValidPhoneActivity
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_replace_trip_finished.*
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class RCTripFinishedFragment : BaseFragment(), PayListener {

    /**
     * Read once, on first access, from the "data" argument; a missing or non-Order argument makes
     * this cast throw. Later code mutates this same object (state, userEvaluation), so those
     * changes last for the fragment's life.
     */
    private val order by lazy {
        arguments?.getSerializable("data") as Order
    }
    /**
     * Chosen payment channel: 1 is WeChat, 2 is Alipay and 0 is balance. A value of -1 means
     * nothing is chosen, which pay() rejects with a toast.
     */
    private var payType = -1
    /**
     * Cached wallet password flag; a non-empty value lets pay() open the password dialog without
     * asking the server again.
     */
    private var setPayPwd = ""
    private var balanceMoney = 0.0
    //评价选项
    private val mEvaluateOptions = ArrayList<EvaluateOption>()

    /**
     * Lazy because the synthetic views exist only once the layout is inflated; changePayTypeUI
     * walks this array to keep exactly one of the two marked as selected.
     */
    private val payTypeViews by lazy {
        arrayOf(
                tv_wechat,
                tv_alipay
        )
    }

    override fun contentViewId() = R.layout.fragment_replace_trip_finished

    @SuppressLint("CheckResult")
    override fun onFirstVisibleToUser() {
        mRecyclerView.setHasFixedSize(true)
        // Flexbox wraps the option chips onto as many rows as they need.
        mRecyclerView.layoutManager = FlexboxLayoutManager(context)
        val mAdapter = EvaluateOptionAdapter(mEvaluateOptions)
        // Each tap flips one option's selection, and submit() later keeps only the selected ones.
        mAdapter.setOnItemClickListener { _, position ->
            //已经评价过了，不让修改
            if (order.userEvaluation != null) return@setOnItemClickListener
            val eva = mEvaluateOptions[position]
            eva.isSelected = !eva.isSelected
            mAdapter.notifyDataSetChanged()
        }
        mRecyclerView.adapter = mAdapter
        // PayUtil is initialised before any WeChat reply reaches PayUtil.weChatPay, and
        // registering this fragment as a listener is what routes a finished payment to
        // onPaySuccess.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)

        // Any score of 1 or more the user gives rebuilds the option list, which drops options
        // already selected. A stored score set by refreshUI changes nothing.
        rb_evaluate_score.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (!fromUser) return@setOnRatingBarChangeListener
            if (rating >= 1) {
                tv_submit.visible()
                tv_evaluate_score.text = "$rating"
                getDefaultData(rating)
            } else {
                tv_submit.gone()
            }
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
            pay()
        }
        tv_submit.setOnClickListener { _ ->
            submit()
        }
        // WeChat is preselected on first show, so payType is already 1 before the user taps
        // anything.
        payType = 1
        changePayTypeUI(tv_wechat)
        // Runs after the adapter is attached, so the list rebuild inside refreshUI redraws the
        // chips.
        refreshUI()
    }

    /**
     * Hides all three sections first, then shows one chosen by priority. An unpaid state (8 or 15)
     * wins over evaluation status, so an unpaid order never shows the rating form.
     */
    private fun refreshUI() {
        ll_evaluate.gone()
        tv_submit.gone()
        ll_pay.gone()
        when {
            order.state == 8 || order.state == 15 -> {//待支付和取消待支付
                ll_pay.visible()
            }
            order.userEvaluation == null -> {//未评价
                ll_evaluate.visible()
                tv_submit.visible()
                rb_evaluate_score.setIsIndicator(false)
                et_content.isEnabled = true
                tv_content.gone()
                // A fresh form starts with the praise options that match a score of 4 or more.
                getDefaultData(5f)
            }
            else -> {//已评价
                ll_evaluate.visible()
                // Indicator mode makes the bar read-only, so the stored score cannot be changed.
                rb_evaluate_score.setIsIndicator(true)
                et_content.isEnabled = false
                et_content.invisible()
                tv_content.text = order.userEvaluation?.detail
                rb_evaluate_score.rating = order.userEvaluation?.serviceScore ?: 0f
                tv_evaluate_score.text = "${order.userEvaluation?.serviceScore ?: 0f}"
                if (order.userEvaluation?.detail.isNullOrEmpty()) {
                    tv_content.gone()
                } else {
                    tv_content.visible()
                }
                // Rebuilds the chips from the saved evaluation instead of from the default set.
                getEvaluateData()
            }
        }
        // State 15 shows the cancellation charge instead of the trip fare; every payment method
        // below picks its amount by the same rule.
        tv_total_money.text =
                if (order.state != 15) aT(order.payMoney) else aT(order.cancelMoney)
        tv_start_price.text = aT(order.startFee) + "元"
        tv_mile.text = "公里数（${aT(order.orderKm)}km）"
        tv_mile_price.text = aT(order.orderFee) + "元"
        tv_time.text = "时长费（${order.orderTimeMin}min）"
        tv_time_price.text = aT(order.orderTimeFee) + "元"
        tv_waitTime.text = "等待费（${order.orderWaitMin}min）"
        tv_waitTime_price.text = aT(order.orderWaitFee) + "元"
        //使用的折扣券
        tv_distance.text = "-" + aT(order.couponMoney) + "元"
        tv_longFee.text = aT(order.orderLongFee) + "元"
        tv_nightKmFe.text = aT(order.orderNightKmFee) + "元"
        tv_nightTimeFee.text = aT(order.orderNightTimeFee) + "元"
    }

    private fun getWalletInfo() {
        val id = MMKV.defaultMMKV().decodeString("userId")
        val params = mapOf(
                "id" to id
        )
        ApiUrls.apiService
                .post("wallet/home", params.toRequestBody())
                .applySchedulers().subscribe(BalanceSubscriber(true, this, this, this))
    }

    /**
     * Replaces the option list according to the score band. Below 4 gives the six complaint
     * options and 4 or more gives the four praise options; for example, 3.5 yields complaints and
     * 4.0 yields praise. Every entry is a new object, so all of them start unselected.
     */
    private fun getDefaultData(rating: Float) {
        mEvaluateOptions.clear()
        if (rating < 4) {
            mEvaluateOptions.add(EvaluateOption("导航绕路（堵车）"))
            mEvaluateOptions.add(EvaluateOption("道路不熟"))
            mEvaluateOptions.add(EvaluateOption("服务态度恶劣"))
            mEvaluateOptions.add(EvaluateOption("驾驶技术不熟练"))
            mEvaluateOptions.add(EvaluateOption("有吸烟"))
            mEvaluateOptions.add(EvaluateOption("没有穿工装"))

        } else {
            mEvaluateOptions.add(EvaluateOption("代驾专业"))
            mEvaluateOptions.add(EvaluateOption("活地图路准"))
            mEvaluateOptions.add(EvaluateOption("驾驶平稳"))
            mEvaluateOptions.add(EvaluateOption("态度好服务棒"))
        }
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun canUseBalance(): Boolean {
        var price = 0.0
        when (order.state) {
            8 -> price = order.payMoney ?: 0.0
            15 -> price = order.cancelMoney
                    ?: 0.0
        }
        return balanceMoney >= price
    }

    /**
     * Turns the stored "|"-joined string back into chips and skips empty pieces. For example,
     * "a||b" yields two options, while a null or empty string yields none and hides the list.
     */
    private fun getEvaluateData() {
        mEvaluateOptions.clear()
        val list = order.userEvaluation?.templateContent?.split("|")
        list?.forEach {
            if (it.isNotEmpty()) {
                mEvaluateOptions.add(EvaluateOption(it))
            }
        }
        mRecyclerView.adapter?.notifyDataSetChanged()
        if (mEvaluateOptions.isEmpty()) {
            mRecyclerView.gone()
        } else {
            mRecyclerView.visible()
        }
    }

    /**
     * Shows the same amount that balancePay will send; a dialog result of 1 passes the entered
     * password on to balancePay.
     */
    private fun showPayPwdDialog() {
        val money = if (order.state != 15) {
            order.payMoney ?: 0.0
        } else {
            order.cancelMoney ?: 0.0
        }
        val pwdDialog = PayPasswordDialog().withArguments("money" to money.toString(), "msg" to "支付金额").apply {
            callback = { result, pwd ->
                if (result == 1) {
                    balancePay(pwd.toString())
                }
            }
        }
        pwdDialog.show(childFragmentManager, "ppd")
    }

    /**
     * Request code 5 is the set-password screen started by PayPwdSubscriber, and success marks the
     * password as set so the next balance payment goes straight to the dialog. Other codes, such
     * as 3 from the phone validation screen, change nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 5) {
            setPayPwd = "1"
        }
    }

    /**
     * The WeChat and Alipay branches check that the payment app is installed before asking the
     * server for order data; the reply then continues in the matching subscriber.
     */
    private fun pay() {
        if (payType == -1) toast("请选择支付方式")
        else {
            when (payType) {
                //余额支付
                0 -> {
                    if (setPayPwd.isNotEmpty()) showPayPwdDialog()
                    else checkPayPwd()
                }
                1 -> {
                    if (!PayUtil.checkSupportWeChat(context!!)) toast("请先安装微信再支付")
                    else getWeChatPayInfo()
                }
                2 -> {
                    if (!PayUtil.checkAliPayState(context!!)) toast("请先安装支付宝再支付")
                    else getAliPayInfo()
                }
            }
        }
    }

    /**
     * A non-cancelable loading view covers the wallet lookup, and PayPwdSubscriber decides from
     * its payPwd field whether to ask for the password or start setting one.
     */
    private fun checkPayPwd() {
        showLoading(cancelable = false)
        val id = MMKV.defaultMMKV().decodeString("userId")
        val params = mapOf(
                "id" to id
        )
        ApiUrls.apiService
                .post("wallet/home", params.toRequestBody())
                .applySchedulers().subscribe(PayPwdSubscriber(true, this, this, this))
    }

    /**
     * Requires a score above 0, plus at least one selected option or some non-empty text. For
     * example, a score of 4.5 with options A and B and no text sends serviceScore "4.5" and
     * templateContent "A|B", with no detail key.
     */
    private fun submit() {
        val content = et_content.text.toString().trim()
        val options = mEvaluateOptions.filter { it.isSelected }
        val rating = rb_evaluate_score.rating
        if (rating == 0f) {
            toast("请先给此次服务打分")
            return
        }
        if (options.isEmpty() && content.isEmpty()) {
            toast("评价内容不能为空")
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // A missing order or driver id is sent as an empty string rather than left out.
        val orderId = order.orderId ?: ""
        val driverId = order.driverId ?: ""
        val params = mutableMapOf(
                "userId" to userId,
                "driverId" to driverId,
                "orderId" to orderId,
                "serviceScore" to "$rating",
                "moduleId" to "4"
        )
        if (content.isNotEmpty()) {
            params["detail"] = content
        }
        if (options.isNotEmpty()) {
            // Joined with "|" so getEvaluateData can split it back apart; a null option content
            // becomes an empty piece, which that split drops.
            val templateContent = options.joinToString("|", transform = { eva -> eva.content ?: "" })
            params["templateContent"] = templateContent
        }
        showLoading()
        ApiUrls.apiService
                .post("evaluationComplaint/evaluation", params.toRequestBody())
                .applySchedulers().subscribe(SubmitEvaluateSubscriber(true, this, this, this, rating, options, params, content))
    }

    /**
     * Marks only the tapped view as selected and clears the other, so the highlight always matches
     * payType.
     */
    private fun changePayTypeUI(view: View) {
        payTypeViews.forEach {
            it.isSelected = it == view
        }
    }

    /**
     * Picks the amount by the same state-15 rule as the total shown, and passes the password
     * through md5() before posting it.
     */
    private fun balancePay(pwd: String) {
        val money = if (order.state != 15) {
            order.payMoney ?: 0.0
        } else {
            order.cancelMoney ?: 0.0
        }
        val orderNo = order.orderNo ?: ""
        showLoading(cancelable = false)
        ApiUrls.apiService
                .post("od/userOrder/payOrderBalance", mapOf(
                        "orderNo" to orderNo,
                        "payMoney" to money.toString(),
                        "payPwd" to pwd.md5()
                ).toRequestBody())
                .applySchedulers().subscribe(BalancePaySubscriber(true, this, this, this))
    }

    private fun getWeChatPayInfo() {
        val money = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }
        val orderNo = order.orderNo ?: ""
        // The WeChat body is the app name plus a fixed label; WeChatPaySubscriber parses the
        // reply.
        val body = getString(R.string.app_name) + "乘车费用"
        showLoading(cancelable = false)
        ApiUrls.apiService
                .post("pay/wechatPay", mapOf("orderNo" to orderNo, "body" to body, "price" to money.toString()))
                .applySchedulers().subscribe(WeChatPaySubscriber(true, this, this))
    }

    private fun getAliPayInfo() {
        val money = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }
        val orderNo = order.orderNo ?: ""
        // The Alipay body is the subject with the amount appended, for example the subject
        // followed by 12.5.
        val body = getString(R.string.app_name) + "乘车费用" + money
        val subject = getString(R.string.app_name) + "乘车费用"
        showLoading(cancelable = false)
        ApiUrls.apiService
                .post("pay/aliPay", mapOf("orderNo" to orderNo, "subject" to subject, "body" to body, "price" to money.toString()))
                .applySchedulers().subscribe(AliPaySubscriber(true, this, this, this))
    }

    /**
     * These subscribers are nested, not inner, classes, so the fragment is passed in to reach its
     * members.
     */
    class PayPwdSubscriber(private val handleError: Boolean, private val view: BaseView, baseView: BaseView, private val fragment: RCTripFinishedFragment) : RespSubscriber<JsonObject>(baseView) {
        /**
         * A missing body leaves setPayPwd unchanged. An empty payPwd opens the set-password screen
         * with request code 5, which onActivityResult handles.
         */
        override fun onSuccess(data: JsonObject?, message: String?) {
            data ?: return
            fragment.setPayPwd = data.optString("payPwd")
            if (fragment.setPayPwd.isNotEmpty()) fragment.showPayPwdDialog()
            else fragment.startActivityForResult<SetTradePwd2Activity>(5)
        }

        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class BalancePaySubscriber(private val handleError: Boolean, private val view: BaseView, baseView: BaseView, private val fragment: RCTripFinishedFragment) : RespSubscriber<String>(baseView) {
        override fun onSuccess(data: String?, message: String?) {
            // Success runs the same path as a finished third-party payment, so the order moves on
            // in the same way.
            fragment.onPaySuccess()
        }

        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            // && binds tighter than ||, so code 2 always opens the retry dialog, while code 1 does
            // so only with the wrong-password message. Other errors get only the base handling.
            if (code == 2 || code == 1 && msg.contains("支付密码错误")) {
                val dialog = ConfirmDialog().withArguments("msg" to "交易密码错误，请重试", "left" to "重试", "right" to "忘记密码")
                // Action 0 is the left "retry" button and reopens the password dialog; any other
                // action opens phone validation with type 3.
                dialog.setCallback { action, _ ->
                    if (action == 0) {
                        fragment.showPayPwdDialog()
                    } else {
                        fragment.startActivityForResult<ValidPhoneActivity>(3, "type" to 3)
                    }
                }
                dialog.show(fragment.childFragmentManager, "cd")
            }
        }
    }

    /**
     * 支付宝支付
     */
    class AliPaySubscriber(private val handleError: Boolean, private val view: BaseView, baseView: BaseView, private val fragment: RCTripFinishedFragment) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(data: JsonObject?, message: String?) {
            data ?: return

            val aliPayInfo = data.optString("orderInfo")
            // The orderInfo string is passed to PayUtil.aliPay unchanged, and the outcome returns
            // through the registered listener.
            PayUtil.aliPay(fragment.context!!, aliPayInfo)
        }

        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class WeChatPaySubscriber(private val handleError: Boolean, private val view: BaseView, baseView: BaseView) : RespSubscriber<JsonObject>(baseView) {

        /**
         * The subclass captures PayInfo as its generic type, so Gson can build that class from the
         * JSON object.
         */
        inner class PayInfoTypeToken : TypeToken<PayInfo>()

        override fun onSuccess(data: JsonObject?, message: String?) {
            data ?: return
            val payInfo = Gson().fromJson<PayInfo>(data, PayInfoTypeToken().type)
            PayUtil.weChatPay(payInfo)
        }

        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

    }

    class BalanceSubscriber(private val handleError: Boolean, private val view: BaseView, baseView: BaseView, private val fragment: RCTripFinishedFragment) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(data: JsonObject?, message: String?) {
            data ?: return
            fragment.balanceMoney = data.optDouble("balanceMoney")
        }

        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    class SubmitEvaluateSubscriber(private val handleError: Boolean,
                                   private val view: BaseView,
                                   baseView: BaseView,
                                   private val fragment: RCTripFinishedFragment,
                                   private val rating: Float,
                                   private val options: List<EvaluateOption>,
                                   private val map: Map<String, String?>,
                                   private val content: String) : RespSubscriber<JsonObject>(baseView) {
        /**
         * Stores a local UserEvaluate on the shared order, so refreshUI switches to read-only
         * mode; it then finishes the hosting activity.
         */
        override fun onSuccess(data: JsonObject?, message: String?) {
            fragment.toast("评价成功")
            val evaluate = UserEvaluate(rating)
            if (options.isNotEmpty()) {
                evaluate.templateContent = map["templateContent"]
            }
            // Detail is set even when empty, and refreshUI hides the text view in that case.
            evaluate.detail = content
            fragment.order.userEvaluation = evaluate
            fragment.refreshUI()
            fragment.activity?.finish()
        }

        override fun showToast() = handleError

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }


    /**
     * For an unpaid trip fare, state 9 takes the order out of the 8/15 branch, so refreshUI shows
     * the rating form; the host is told the new state when it is an RCOrderDetailActivity. For a
     * paid cancellation (state 15), the state is left as it is and the host is asked to change
     * trip by order id, or by "" when the id is missing.
     */
    override fun onPaySuccess() {
        if (order.state != 15) {
            order.state = 9
            refreshUI()
            if (activity is RCOrderDetailActivity) {
                (activity as RCOrderDetailActivity).refreshState(order.state)
            }
        } else {
            if (activity is RCOrderDetailActivity) {
                (activity as RCOrderDetailActivity).changeTrip(order.orderId ?: "")
            }
        }
    }

    override fun onDestroy() {
        // Undoes the listener registration made in onFirstVisibleToUser before unregistering the
        // app from PayUtil.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
