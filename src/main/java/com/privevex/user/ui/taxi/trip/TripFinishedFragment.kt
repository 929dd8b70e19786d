/*
 * Shows the end-of-trip screen for a taxi order passed in as a serialized argument. When
 * order.state is 8 or 15 it collects payment; otherwise it lets the user rate the driver, or shows
 * the rating already saved. initViews wires the pay-method buttons, the rating bar and the tag
 * list, and refreshUI then picks which sections show based on the state. pay() branches on payType
 * into a password-checked balance request, or a server request for WeChat or Alipay parameters
 * that are handed to PayUtil. PayUtil reports back through onPaySuccess because initViews
 * registers the fragment as a listener, and onDestroy removes it.
 */
package com.privevex.user.ui.taxi.trip

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.encrypt
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.toMoney
import cn.kt.baselib.utils.visible
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privevex.user.api.ApiUrls
import com.privevex.user.api.ResponseSubscriber
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.pay.PayListener
import com.privevex.user.models.EvaluateOption
import com.privevex.user.models.Order
import com.privevex.user.models.PayInfo
import com.privevex.user.models.UserEvaluate
import com.privevex.user.ui.common.adapter.EvaluateOptionAdapter
import com.privevex.user.ui.taxi.TCOrderPriceDetailActivity
import com.privevex.user.ui.taxi.TaxiOrderDetailActivity
import com.privevex.user.ui.user.BuyDeductionActivity
import com.privevex.user.ui.user.SetTradePwd2Activity
import com.privevex.user.ui.user.ValidPhoneActivity
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.fragment_tc_trip_finished.*
import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class TripFinishedFragment : BaseFragment(), PayListener {


    /**
     * Read lazily from the "data" argument, and the cast throws if it is missing. This same
     * instance is changed after payment and rating, so refreshUI always sees the latest state and
     * evaluation.
     */
    private val order: Order by lazy {
        arguments?.getSerializable("data") as Order
    }

    /**
     * Lazy because the synthetic view lookups need the inflated layout. changePayTypeUI marks
     * selection by comparing against exactly these three views.
     */
    private val payTypeViews: Array<TextView> by lazy {
        arrayOf(tv_balance_pay,
                tv_wechat,
                tv_alipay)
    }

    /**
     * Filled only by getWalletInfo. Until the wallet reply arrives it stays 0.0, so before then
     * canUseBalance passes only when the amount due is 0 or less.
     */
    private var balanceMoney = 0.0


    //评价
    private val evaluateOptions = ArrayList<EvaluateOption>()

    //支付方式
    //1微信, 2支付宝, 0余额
    private var payType = -1

    /**
     * Only emptiness is checked. Empty means the trade password status is not yet known.
     * fetchPayPwdInfo fills it from the server, and onActivityResult sets a non-empty marker after
     * a password is created.
     */
    private var payPwd = ""

    override fun initViews() {


        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = FlexboxLayoutManager(context)
        val adapter = EvaluateOptionAdapter(evaluateOptions)
        // Once order.userEvaluation exists, the list holds the saved tags from
        // loadTemplateOptions, so taps are ignored and the tags stay frozen.
        adapter.setOnItemClick { _, position ->
            if (order.userEvaluation != null) {
                return@setOnItemClick
            }
            val option = evaluateOptions[position]
            // Only flips the flag; submit later collects every option whose flag is set.
            option.isSelected = !option.isSelected
            adapter.notifyDataSetChanged()
        }

        mRecyclerView.adapter = adapter

        // Sets up WeChat pay against the host activity and subscribes this fragment to pay results
        // before any pay button can be tapped. Both steps are undone in onDestroy.
        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        PayUtil.addPayListener(this)
        rb_score.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(ratingBar: RatingBar, rating: Float, fromUser: Boolean) {
                // Any rating of 1 or more shows the tag block and rebuilds the tags for that
                // score, which drops earlier selections; a rating of 0 hides the block. Example:
                // 3.5 gives the six complaint tags, and 4 gives the four praise tags.
                if (rating >= 1) {
                    ll_evaluate.visible()
                    fillEvaluateOptions(rating)
                } else {
                    ll_evaluate.gone()
                }
            }
        }


        tv_balance_pay.setOnClickListener {
            // Balance can only be selected when it covers the amount due; otherwise a toast asks
            // the user to top up or pick another method.
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else {
                toast("余额不足，请先充值或使用其他支付方式")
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

        tv_charge_balance.setOnClickListener {
            // Request code 2 makes onActivityResult reload the wallet after a top-up.
            startActivityForResult(intentFor<BuyDeductionActivity>(), 2)
        }

        tv_price_detail.setOnClickListener {
            startActivity<TCOrderPriceDetailActivity>("data" to order)
        }

        tv_pay.setOnClickListener {
            pay()
        }


        tv_submit.setOnClickListener {
            submit()
        }

        // Colours only characters 0 to 4, the title before the newline, so the subtitle keeps its
        // default colour. The Alipay line uses 0 to 5 because its title has five characters.
        tv_wechat.text = SpanBuilder("微信支付\n使用微信安全支付").color(context!!, 0, 4, R.color.color_33).build()
        tv_alipay.text = SpanBuilder("支付宝支付\n使用支付宝安全支付").color(context!!, 0, 5, R.color.color_33).build()


        val layoutParams = ll_price.layoutParams
        // The price block sits 250dp down when the order has a mark and 220dp otherwise. The
        // margin is applied only if the parent uses margin layout params.
        val top = if (order.mark.isNullOrEmpty()) {
            dip(220)
        } else {
            dip(250)
        }
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = top
        }
        ll_price.layoutParams = layoutParams

        // WeChat is preselected so pay() does not hit the initial -1. getWalletInfo may later
        // switch this to balance.
        payType = 1

        changePayTypeUI(tv_wechat)

        refreshUI()
    }


    /**
     * Hides every optional section first and then shows the ones for the current state. This lets
     * it be called again after payment or rating without leftovers from the previous state.
     */
    private fun refreshUI() {
        ll_evaluate.gone()
        tv_submit.gone()
        rl_pay.gone()
        tv_need_pay_text.gone()
        tv_cancel_detail.gone()

        tv_price_detail.visible()

        // States 8 and 15 both show the payment panel. State 15 also shows the cancel detail and
        // makes the price detail invisible, which keeps its space, unlike gone.
        if (order.state == 8) {
            tv_state.text = "选择支付方式"
            rb_score.gone()
            rl_pay.visible()
            tv_need_pay_text.visible()
            // The wallet is fetched again every time a payable state is shown.
            getWalletInfo()
        } else if (order.state == 15) {
            tv_cancel_detail.visible()
            tv_price_detail.invisible()

            tv_state.text = "选择支付方式"
            rb_score.gone()
            rl_pay.visible()
            tv_need_pay_text.visible()
            getWalletInfo()
        } else {
            rb_score.visible()
            // Read-only branch: the rating bar becomes an indicator, the text box is disabled and
            // hidden, and the saved text and tags are shown instead.
            if (order.userEvaluation != null) {
                ll_evaluate.visible()
                tv_state.text = "匿名评价司机"
                rb_score.setIsIndicator(true)

                et_content.isEnabled = false
                et_content.invisible()
                tv_content.text = order.userEvaluation?.detail
                rb_score.rating = order.userEvaluation?.serviceScore ?: 0f
                if (order.userEvaluation?.detail.isNullOrEmpty()) {
                    tv_content.gone()
                } else {
                    tv_content.visible()
                }
                loadTemplateOptions()
            } else {
                tv_state.text = "匿名评价司机"
                tv_submit.visible()
                rb_score.setIsIndicator(false)

                et_content.isEnabled = true
                tv_content.gone()
                // Starts with the praise tag set for a new rating, whatever value the bar shows.
                // The bar's listener rebuilds the list when the user changes the score.
                fillEvaluateOptions(5f)
            }

        }

        // State 15 shows the cancellation fee; every other state shows payMoney.
        tv_price.text = if (order.state == 15) {
            // 取消订单
            order.cancelMoney.toMoney()
        } else {
            order.payMoney.toMoney()
        }
    }


    //获取钱包信息
    private fun getWalletInfo() {
        // The user id comes from the default MMKV store under "userId". fetchPayPwdInfo and submit
        // read the same key.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ApiUrls.apiService.post("wallet/home", mapOf(
                "id" to userId
        ).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                    override fun shouldHandleError() = true

                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        t?.let {
                            balanceMoney = it.optDouble("balanceMoney")

                            tv_balance_money.text = "当前余额:¥${balanceMoney.toMoney()}"

                            // If the balance covers the amount due, balance replaces the
                            // preselected WeChat and the top-up prompts are hidden. Otherwise the
                            // top-up link and low-balance notice appear, and payType is left as it
                            // was.
                            if (canUseBalance()) {
                                payType = 0
                                changePayTypeUI(tv_balance_pay)
                                tv_charge_balance.gone()
                                tv_balance_low.gone()
                            } else {
                                tv_charge_balance.visible()
                                tv_balance_low.visible()
                            }

                        }
                    }

                    override fun showError(code: Int, error: String) {
                        super.showError(code, error)
                    }
                })
    }

    //填充评论选项
    private fun fillEvaluateOptions(rating: Float) {
        // Clearing first makes each call replace the list, so any selections are lost.
        evaluateOptions.clear()

        // Ratings below 4, such as 3.5, get the six complaint tags. Ratings of 4 and above get the
        // four praise tags.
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
        mRecyclerView.adapter?.notifyDataSetChanged()
    }


    /**
     * Type 1 gives 96dp; any other type uses the same 220 or 250dp rule as initViews. Then 36dp is
     * added. Example: type 1 gives 132dp, and type 0 with a mark gives 286dp.
     */
    fun updatePriceLayout(type: Int) {
        val layoutParams = ll_price.layoutParams
        var top = if (type == 1) {
            dip(96)
        } else {
            if (order.mark.isNullOrEmpty()) {
                dip(220)
            } else {
                dip(250)
            }
        }

        top += dip(36)


        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = top
        }
        ll_price.layoutParams = layoutParams
    }


    private fun canUseBalance(): Boolean {
        // Only states 8 and 15 have an amount due; any other state counts as 0, so any balance
        // passes. The check uses >=, so a balance of 12.5 against a payMoney of 12.5 passes.
        val amountDue = if (order.state == 8) {
            order.payMoney ?: 0.0
        } else if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            0.0
        }

        return balanceMoney >= amountDue

    }

    //加载模板评论
    private fun loadTemplateOptions() {
        evaluateOptions.clear()
        // Splits the saved templateContent on "|", the separator submit joins with. Empty pieces
        // are skipped, so "A|B|" yields A and B.
        order.userEvaluation?.templateContent?.split("|")?.forEach {
            if (it.isNotEmpty()) {
                evaluateOptions.add(EvaluateOption(it))
            }
        }
        mRecyclerView.adapter?.notifyDataSetChanged()
        // Hides the tag list entirely when the saved evaluation has no tags.
        if (evaluateOptions.isEmpty()) {
            mRecyclerView.gone()
        } else {
            mRecyclerView.visible()
        }
    }

    //显示支付密码弹窗
    private fun showPayPwdDialog() {
        // balancePay and both third-party requests use the same rule: state 15 pays cancelMoney,
        // every other state pays payMoney, and null becomes 0.0. Unlike canUseBalance, states
        // other than 8 still use payMoney here.
        val amountDue = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }

        val dialog = PayPasswordDialog()
        // The amount is shown as Double.toString, so 25.0 appears as "25.0".
        dialog.withArguments("money" to amountDue.toString(), "msg" to "支付金额")
        // Callback type 1 carries the entered password in msg; other types do nothing.
        dialog.setCallback { type, msg ->
            if (type == 1) {
                balancePay(msg.toString())
            }
        }
        dialog.show(childFragmentManager, "ppd")
    }


    private fun pay() {
        // Guards the initial -1, before any method has been chosen.
        if (payType == -1) {
            toast("请选择支付方式")
            return
        }

        if (payType == 0) {
            //余额支付
            //校验支付密码
            if (payPwd.isNotEmpty()) {
                showPayPwdDialog()
            } else {
                fetchPayPwdInfo()
            }
        } else if (payType == 1) {
            // Each third-party method requires its app, checked through PayUtil, before the server
            // is asked for payment parameters.
            if (!PayUtil.checkSupportWeChat(context!!)) {
                toast("请先安装微信再支付")
                return
            }
            getWeChatPayInfo()
        } else if (payType == 2) {
            if (!PayUtil.checkAliPayState(context!!)) {
                toast("请先安装支付宝再支付")
                return
            }
            getAliPayInfo()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 5 (setting the trade password): the user must tap pay again afterwards.
        // Request 2 (topping up): the balance is read again.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            //设置密码
            payPwd = "1"
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            getWalletInfo()
        }
    }


    private fun fetchPayPwdInfo() {
        showLoading(cancelable = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ApiUrls.apiService.post("wallet/home", mapOf(
                "id" to userId
        ).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                    override fun shouldHandleError() = true

                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        t?.let {
                            // Any non-empty value is cached, so later pay taps skip this request.
                            payPwd = it.optString("payPwd")
                            if (payPwd.isNotEmpty()) {
                                showPayPwdDialog()
                            } else {
                                // With no password set, password setup opens under request 5.
                                // After RESULT_OK the password counts as known, and the user taps
                                // pay again.
                                startActivityForResult(intentFor<SetTradePwd2Activity>(), 5)
                            }

                        }
                    }

                    override fun showError(code: Int, error: String) {
                        super.showError(code, error)
                    }
                })
    }


    private fun submit() {
        val content = et_content.text.toString().trim()
        val selectedOptions = evaluateOptions.filter { it.isSelected }
        val score = rb_score.rating
        // A score above 0 is required, plus at least one selected tag or some non-blank text after
        // trimming.
        if (score == 0f) {
            toast("请先给此次服务打分")
            return
        }
        if (selectedOptions.isEmpty() && content.isEmpty()) {
            toast("评价内容不能为空")
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        val driverId = order.driverId ?: ""
        val data = mutableMapOf<String, String>(
                "userId" to userId,
                "driverId" to driverId,
                "orderId" to orderId,
                "serviceScore" to score.toString(),
                "moduleId" to "3")

        if (content.isNotEmpty()) {
            data["detail"] = content
        }

        if (selectedOptions.isNotEmpty()) {
            // Joined with "|" so that loadTemplateOptions can split it back. A null tag content
            // becomes an empty piece, which is later dropped.
            data["templateContent"] = selectedOptions.joinToString(separator = "|") { it.content ?: "" }
        }


        showLoading()
        ApiUrls.apiService.post("evaluationComplaint/evaluation", data.toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                    override fun shouldHandleError() = true

                    // Builds the evaluation locally instead of reloading the order, and stores it
                    // on order. refreshUI then switches to the read-only branch.
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        toast("评价成功")
                        val evaluate = UserEvaluate(score)
                        if (selectedOptions.isNotEmpty()) {
                            // Tags are stored only when some were chosen. Detail is always stored,
                            // even when empty, and refreshUI hides an empty detail.
                            evaluate.templateContent = data["templateContent"]
                        }
                        evaluate.detail = content
                        order.userEvaluation = evaluate
                        refreshUI()
                    }

                    override fun showError(code: Int, error: String) {
                        super.showError(code, error)
                    }
                })
    }

    //支付方式
    private fun changePayTypeUI(view: View) {
        payTypeViews.forEach {
            // Selection compares references, so only the passed view ends up selected; a view
            // outside the array clears all three.
            it.isSelected = it == view
        }
    }

    //余额支付
    private fun balancePay(pwd: String) {
        val amountDue = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }

        val orderNo = order.orderNo ?: ""

        showLoading(cancelable = false)
        // The password goes through encrypt() rather than being sent as typed. The amount is sent
        // as Double.toString.
        ApiUrls.apiService.post("tc/userOrder/payOrderBalance", mapOf(
                "orderNo" to orderNo,
                "payMoney" to amountDue.toString(),
                "payPwd" to pwd.encrypt()
        ).toRequestBody())
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<String>(this) {
                    override fun shouldHandleError() = true
                    override fun onSuccess(t: String?, msg: String?) {
                        onPaySuccess()
                    }

                    override fun showError(code: Int, error: String) {
                        super.showError(code, error)
                        // A wrong password, meaning code 2 or code 1 with a message containing
                        // "支付密码错误", opens a retry dialog. Other errors get only the base handling.
                        if (code == 2 || (code == 1 && error.contains("支付密码错误"))) {
                            val dialog = ConfirmDialog()
                            dialog.withArguments("msg" to "交易密码错误，请重试",
                                    "left" to "重试",
                                    "right" to "忘记密码")
                            // Type 0, the left "retry" button, reopens the password dialog. Any
                            // other type opens phone validation with type 3 under request code 3.
                            dialog.setCallback { type, msg ->
                                if (type == 0) {
                                    showPayPwdDialog()
                                } else {
                                    startActivityForResult(intentFor<ValidPhoneActivity>("type" to 3), 3)
                                }
                            }
                            dialog.show(childFragmentManager, "cd")
                        }
                    }
                })
    }


    private fun getWeChatPayInfo() {
        val amountDue = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }

        val orderNo = order.orderNo ?: ""

        // The description is the app name followed by "乘车费用", which means ride fare.
        val body = getString(R.string.app_name) + "乘车费用"
        showLoading(cancelable = false)
        ApiUrls.apiService.post("pay/wechatPay", mapOf(
                "orderNo" to orderNo,
                "body" to body,
                "price" to amountDue.toString()
        ))
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                    override fun shouldHandleError() = true
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        t?.let {
                            // The reply is parsed into PayInfo and passed to PayUtil.weChatPay.
                            // The outcome arrives later through the registered listener's
                            // onPaySuccess.
                            val info = Gson().fromJson<PayInfo>(it,
                                    object : TypeToken<PayInfo>() {}.type)
                            PayUtil.weChatPay(info)
                        }
                    }

                    override fun showError(code: Int, error: String) {
                        super.showError(code, error)
                    }
                })
    }

    private fun getAliPayInfo() {
        val amountDue = if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else {
            order.payMoney ?: 0.0
        }

        val orderNo = order.orderNo ?: ""
        // Only the body has the amount appended, so 25.0 gives "…乘车费用25.0"; the subject leaves it
        // out.
        val body = getString(R.string.app_name) + "乘车费用" + amountDue
        val subject = getString(R.string.app_name) + "乘车费用"
        showLoading(cancelable = false)
        ApiUrls.apiService.post("pay/aliPay", mapOf(
                "orderNo" to orderNo,
                "subject" to subject,
                "body" to body,
                "price" to amountDue.toString()
        ))
                .applySchedulers()
                .subscribe(object : ResponseSubscriber<JsonObject>(this) {
                    override fun shouldHandleError() = true
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        t?.let {
                            val orderInfo = it.optString("orderInfo")
                            // The server-built orderInfo string is passed unchanged to
                            // PayUtil.aliPay.
                            PayUtil.aliPay(context!!, orderInfo)
                        }
                    }

                    override fun showError(code: Int, error: String) {
                        super.showError(code, error)
                    }
                })
    }


    /**
     * A paid cancellation fee (state 15) hands control to the activity's onCancelFeePaid. Otherwise the
     * order is marked state 9 locally, this screen switches to rating, and the activity is told
     * the new state.
     */
    override fun onPaySuccess() {
        if (order.state == 15) {
            (activity as? TaxiOrderDetailActivity)?.onCancelFeePaid()
        } else {
            // State 9 is neither 8 nor 15, so refreshUI falls to the rating branch.
            order.state = 9
            refreshUI()

            (activity as? TaxiOrderDetailActivity)?.refreshState(order.state)
        }

    }


    override fun onDestroy() {
        // Stops PayUtil from calling back into this destroyed fragment and undoes the WeChat setup
        // from initViews, both before the base teardown.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }

    override fun getContentViewId(): Int = R.layout.fragment_tc_trip_finished
}
