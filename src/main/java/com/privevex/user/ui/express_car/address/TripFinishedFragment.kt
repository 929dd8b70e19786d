/*
 * Shows the end-of-trip screen for the Order passed in the arguments, and switches between paying
 * the fare and rating the driver based on the order's state and whether an evaluation exists.
 * onFirstVisibleToUser wires every view once, picks WeChat as the default payment type and then
 * calls refreshUI to choose the panel. refreshUI runs again after a successful payment or
 * evaluation. Payment goes through pay(), which branches on payType: balance goes through the
 * password check, the dialog and balancePay, while WeChat and Alipay ask the server for payment
 * data and hand it to PayUtil. PayUtil reports back through onPaySuccess. The order, balanceMoney,
 * payType and payPwd fields are shared and updated by these paths.
 */
package com.privevex.user.ui.express_car.address

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.models.EvaluateOption
import com.privevex.user.models.Order
import com.privevex.user.models.PayInfo
import com.privevex.user.models.UserEvaluate
import com.privevex.user.pay.PayListener
import com.privevex.user.ui.common.adapter.EvaluateOptionAdapter
import com.privevex.user.ui.express_car.OrderDetailActivity
import com.privevex.user.ui.express_car.OrderPriceDetailActivity
import com.privevex.user.ui.user.BuyDeductionActivity
import com.privevex.user.ui.user.SetTradePwd2Activity
import com.privevex.user.ui.user.ValidPhoneActivity
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.PayUtil
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.utils.getDouble
import cn.kt.baselib.utils.getString

import org.jetbrains.anko.dip

/**
 * Implements PayListener so PayUtil can call onPaySuccess; the fragment registers itself in
 * onFirstVisibleToUser and unregisters in onDestroy.
 */
class TripFinishedFragment : BaseFragment(), PayListener {

    /**
     * Read from the "data" argument on first access; a missing argument fails the cast here, and
     * submit and onPaySuccess change fields on this same instance.
     */
    private val order by lazy { arguments?.getSerializable("data") as Order }
    /**
     * The positions match the payType codes 0, 1 and 2. It uses requireView, so first access must
     * come after the view exists.
     */
    private val payTypeViews by lazy {
        arrayOf(
            requireView().findViewById<TextView>(R.id.tv_balance_pay),
            requireView().findViewById<TextView>(R.id.tv_wechat),
            requireView().findViewById<TextView>(R.id.tv_alipay)
        )
    }

    /**
     * Balance from the last wallet/home response; it stays 0.0 until getWalletInfo succeeds, so
     * canUseBalance is false for any positive amount due before then.
     */
    private var balanceMoney = 0.0
    /**
     * Backing list handed to the adapter once; updateEvaluateOptions and getEvaluateData clear and
     * refill it in place, so the adapter must keep this same reference.
     */
    private val evaluateOptions = ArrayList<EvaluateOption>()
    /**
     * -1 means nothing chosen, 0 balance, 1 WeChat, 2 Alipay; onFirstVisibleToUser sets 1, and
     * getWalletInfo may switch it to 0.
     */
    private var payType = -1
    /**
     * Empty means a trade password is not yet known to exist; checkPayPwd fills it from the server
     * before the first balance payment.
     */
    private var payPwd = ""

    override fun contentViewId(): Int {
        return R.layout.fragment_trip_finished
    }

    override fun onFirstVisibleToUser() {
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = FlexboxLayoutManager(context)
        val adapter = EvaluateOptionAdapter(evaluateOptions)
        // Tap toggles the tag's selected flag, which submit later filters on; once an evaluation
        // exists taps are ignored, so saved tags stay read-only.
        adapter.setOnItemClickListener { _, position ->
            if (order.userEvaluation != null) return@setOnItemClickListener
            val evaluateOption = evaluateOptions[position]
            evaluateOption.isSelected = !evaluateOption.isSelected
            adapter.notifyDataSetChanged()
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter

        PayUtil.initWeChatPay(activity!!, "YOUR_WECHAT_APP_ID")
        // Without this registration, onPaySuccess would not run after a WeChat or Alipay payment.
        PayUtil.addPayListener(this)

        // Any rating of 1 or more regenerates the tags for the new score, so moving from 5 to 3
        // swaps the positive set for the negative one and drops earlier selections.
        requireView().findViewById<RatingBar>(R.id.rb_score).setOnRatingBarChangeListener { _, rating, _ ->
            if (rating >= 1) {
                ViewUtils.show(requireView().findViewById<LinearLayout>(R.id.ll_evaluate))
                updateEvaluateOptions(rating)
            } else {
                ViewUtils.hide(requireView().findViewById<LinearLayout>(R.id.ll_evaluate))
            }
        }
        // Balance can only be chosen when the fetched balance covers the amount due; otherwise
        // payType keeps its previous value.
        requireView().findViewById<TextView>(R.id.tv_balance_pay).setOnClickListener {
            if (canUseBalance()) {
                payType = 0
                changePayTypeUI(it)
            } else Toast.makeText(requireActivity(), "余额不足，请先充值或使用其他支付方式", Toast.LENGTH_SHORT).show()
        }
        requireView().findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
            payType = 1
            changePayTypeUI(it)
        }
        requireView().findViewById<TextView>(R.id.tv_alipay).setOnClickListener {
            payType = 2
            changePayTypeUI(it)
        }
        // Request code 2: onActivityResult reloads the balance when the top-up screen returns OK.
        requireView().findViewById<TextView>(R.id.tv_charge_balance).setOnClickListener {
            startActivityForResult(Intent(requireActivity(), BuyDeductionActivity::class.java), 2)
        }
        requireView().findViewById<TextView>(R.id.tv_price_detail).setOnClickListener {
            val intent = Intent(requireActivity(), OrderPriceDetailActivity::class.java)
            intent.putExtra("data", order)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.tv_pay).setOnClickListener {
            pay()
        }
        requireView().findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }

        // Only the title before the line break is colored: the ranges match the 4-character WeChat
        // and 5-character Alipay titles.
        requireView().findViewById<TextView>(R.id.tv_wechat).text = SpanBuilder("微信支付\n使用微信安全支付").color(context!!, 0, 4, R.color.color_33).build()
        requireView().findViewById<TextView>(R.id.tv_alipay).text = SpanBuilder("支付宝支付\n使用支付宝安全支付").color(context!!, 0, 5, R.color.color_33).build()

        val layoutParams = (requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams)
        // Initial top margin of the price block: 220dp, or 250dp when the order has a mark;
        // onSheetChange uses the same base values.
        val px = if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = px
        }
        requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams = layoutParams

        // Default choice before the balance is known; for states 8 and 15 getWalletInfo may later
        // switch it to balance.
        payType = 1
        changePayTypeUI(requireView().findViewById<TextView>(R.id.tv_wechat))
        // Called last because refreshUI notifies the adapter and may trigger getWalletInfo, which
        // selects among payTypeViews.
        refreshUI()
    }

    @SuppressLint("SetTextI18n")
    private fun refreshUI() {
        ViewUtils.hide(requireView().findViewById<LinearLayout>(R.id.ll_evaluate))
        ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_submit))
        ViewUtils.hide(requireView().findViewById<RelativeLayout>(R.id.rl_pay))
        ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_need_pay_text))
        ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_cancel_detail))
        ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_price_detail))
        // Branch order matters: states 8 and 15 get the payment panel whatever the evaluation; any
        // other state gets the editable form when no evaluation exists and a read-only view
        // otherwise.
        when {
            //待支付
            order.state == 8 -> {
                requireView().findViewById<TextView>(R.id.tv_state).text = "选择支付方式"
                ViewUtils.hide(requireView().findViewById<RatingBar>(R.id.rb_score))
                ViewUtils.show(requireView().findViewById<RelativeLayout>(R.id.rl_pay))
                ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_need_pay_text))
                // The balance is fetched each time the payment panel is shown; the response may
                // preselect balance payment.
                getWalletInfo()
            }
            //订单取消待付款
            order.state == 15 -> {
                ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_cancel_detail))
                // invisible rather than hide, so the price detail link keeps its space in the
                // layout.
                ViewUtils.invisible(requireView().findViewById<TextView>(R.id.tv_price_detail))
                requireView().findViewById<TextView>(R.id.tv_state).text = "选择支付方式"
                ViewUtils.hide(requireView().findViewById<RatingBar>(R.id.rb_score))
                ViewUtils.show(requireView().findViewById<RelativeLayout>(R.id.rl_pay))
                ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_need_pay_text))
                getWalletInfo()
            }
            order.userEvaluation == null -> {
                ViewUtils.show(requireView().findViewById<RatingBar>(R.id.rb_score))
                requireView().findViewById<TextView>(R.id.tv_state).text = "匿名评价司机"
                ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_submit))
                requireView().findViewById<RatingBar>(R.id.rb_score).setIsIndicator(false)
                requireView().findViewById<EditText>(R.id.et_content).isEnabled = true
                ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_content))
                // Fills the positive tag set as for a score of 5 before the user touches the
                // rating bar.
                updateEvaluateOptions(5f)
            }
            else -> {
                ViewUtils.show(requireView().findViewById<RatingBar>(R.id.rb_score))
                ViewUtils.show(requireView().findViewById<LinearLayout>(R.id.ll_evaluate))
                requireView().findViewById<TextView>(R.id.tv_state).text = "匿名评价司机"
                requireView().findViewById<RatingBar>(R.id.rb_score).setIsIndicator(true)
                requireView().findViewById<EditText>(R.id.et_content).isEnabled = false
                // The saved text is shown through tv_content instead; invisible keeps the edit
                // box's place in the layout.
                ViewUtils.invisible(requireView().findViewById<EditText>(R.id.et_content))
                requireView().findViewById<TextView>(R.id.tv_content).text = order.userEvaluation?.detail
                // Setting the rating fires the change listener, which regenerates tags for that
                // score; getEvaluateData runs after it, so the saved tags replace the generated
                // ones.
                requireView().findViewById<RatingBar>(R.id.rb_score).rating = order.userEvaluation?.serviceScore ?: 0f
                if (!order.userEvaluation?.detail.isNullOrEmpty()) ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_content)) else ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_content))
                getEvaluateData()
            }
        }
        // State 15 shows cancelMoney and every other state payMoney; canUseBalance,
        // showPayPwdDialog, balancePay and both third-party payments pick the amount by the same
        // test.
        requireView().findViewById<TextView>(R.id.tv_price).text = if (order.state == 15) ViewUtils.formatMoney(order.cancelMoney) else ViewUtils.formatMoney(order.payMoney)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 5 is the set-password screen. The value only marks payPwd as non-empty, so the
        // next balance payment opens the password dialog directly. The password typed there is
        // what gets sent. Request 2 is the top-up screen: the balance is read again.
        if (resultCode == Activity.RESULT_OK && requestCode == 5) payPwd = "1"
        else if (resultCode == Activity.RESULT_OK && requestCode == 2) getWalletInfo()
    }

    /**
     * Posts the stored userId to wallet/home and keeps balanceMoney for canUseBalance; a null body
     * changes nothing.
     */
    private fun getWalletInfo() {
        val params = mapOf("id" to MMKV.defaultMMKV().decodeString("userId"))
        val observable = ApiUrls.apiService.post("wallet/home", params.toRequestBody())
        ViewUtils.schedule(observable).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(t: JsonObject?, msg: String?) {
                t?.let {
                    balanceMoney = it.getDouble("balanceMoney")
                    requireView().findViewById<TextView>(R.id.tv_balance_money).text = "当前余额:¥${ViewUtils.formatMoney(balanceMoney)}"

                    // For example, a balance of 30.00 against 25.50 due preselects balance and
                    // hides the top-up prompts; 20.00 shows them and leaves payType unchanged.
                    if (canUseBalance()) {
                        payType = 0
                        changePayTypeUI(requireView().findViewById<TextView>(R.id.tv_balance_pay))
                        ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_charge_balance))
                        ViewUtils.hide(requireView().findViewById<TextView>(R.id.tv_balance_low))
                    } else {
                        ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_charge_balance))
                        ViewUtils.show(requireView().findViewById<TextView>(R.id.tv_balance_low))
                    }
                }
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Public so the host can pass sheet state changes; 1 gives 96dp and any other value the 220 or
     * 250dp base, plus 36dp in both cases. Example: no mark and newState 3 gives 256dp; newState 1
     * gives 132dp.
     */
    fun onSheetChange(newState: Int) {
        val layoutParams = (requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams)
        val px = (if (newState == 1) requireActivity().dip(96)
        else {
            if (order.mark.isNullOrEmpty()) requireActivity().dip(220) else requireActivity().dip(250)
        }) + requireActivity().dip(36)

        if (layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.topMargin = px
        }
        requireView().findViewById<LinearLayout>(R.id.ll_price).layoutParams = layoutParams
    }

    /**
     * Scores below 4 get the six negative tags, 4 and above the four positive ones; fresh
     * EvaluateOption objects are created, so earlier selections are lost.
     */
    private fun updateEvaluateOptions(score: Float) {
        evaluateOptions.clear()
        if (score < 4) {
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
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
    }

    /**
     * Compares by reference, so exactly one of the three views ends up selected when the passed
     * view is one of them.
     */
    private fun changePayTypeUI(view: View) {
        // balance_pay -> 0 ; wechat_pay -> 1 ; ali_pay -> 2
        payTypeViews.forEach {
            it.isSelected = it == view
        }
    }

    /**
     * Null amounts count as 0.0, and any state other than 8 or 15 has nothing due, so the check is
     * then always true.
     */
    private fun canUseBalance(): Boolean {
        val payMoney = if (order.state == 8) {
            order.payMoney ?: 0.0
        } else if (order.state == 15) {
            order.cancelMoney ?: 0.0
        } else 0.0
        return balanceMoney >= payMoney
    }

    /**
     * Rebuilds the tags from the saved "|"-joined string, skipping empty pieces: "a||b|" gives a
     * and b. A null templateContent leaves the list empty and hidden.
     */
    private fun getEvaluateData() {
        evaluateOptions.clear()
        order.userEvaluation?.templateContent?.split("|")?.forEach {
            if (it.isNotEmpty()) {
                evaluateOptions.add(EvaluateOption(it))
            }
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
        if (evaluateOptions.isEmpty())
            ViewUtils.hide(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
        else
            ViewUtils.show(requireView().findViewById<RecyclerView>(R.id.mRecyclerView))
    }

    /**
     * The amount goes to the dialog as text only for display; only callback type 1 proceeds to
     * balancePay with the typed password.
     */
    private fun showPayPwdDialog() {
        val payMoney = if (order.state == 15) order.cancelMoney ?: 0.0 else order.payMoney ?: 0.0

        val dialog = PayPasswordDialog()
        dialog.arguments = Bundle().apply {
            putString("money", "$payMoney")
            putString("msg", "支付金额")
        }
        dialog.callback = { type, pwd ->
            if (type == 1) {//完成
                balancePay(pwd.toString())
            }
        }
        dialog.show(childFragmentManager, "ppd")
    }

    /**
     * Balance payment needs a known trade password first, or checkPayPwd is called; WeChat and
     * Alipay need the app, as checked by PayUtil.
     */
    private fun pay() {
        if (payType == -1) {
            Toast.makeText(requireActivity(), "请选择支付方式", Toast.LENGTH_SHORT).show()
        } else if (payType == 0) {
            if (payPwd.isNotEmpty()) showPayPwdDialog()
            else checkPayPwd()
        } else if (payType == 1) {
            if (!PayUtil.checkSupportWeChat(context!!))
                Toast.makeText(requireActivity(), "请先安装微信再支付", Toast.LENGTH_SHORT).show()
            else getWeChatPayInfo()
        } else if (payType == 2) {
            if (!PayUtil.checkAliPayState(context!!))
                Toast.makeText(requireActivity(), "请先安装支付宝再支付", Toast.LENGTH_SHORT).show()
            else getAliPayInfo()
        }
    }

    /**
     * Reads the payPwd field from the same wallet/home endpoint; an empty value opens the
     * set-password screen with request 5, and the OK result there lets the next tap open the
     * dialog.
     */
    private fun checkPayPwd() {
        showLoading(cancelable = false)
        val params = mapOf("id" to MMKV.defaultMMKV().decodeString("userId"))
        val observable = ApiUrls.apiService.post("wallet/home", params.toRequestBody())
        ViewUtils.schedule(observable).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(t: JsonObject?, msg: String?) {
                t?.let {
                    payPwd = it.getString("payPwd")
                    if (payPwd.isNotEmpty()) showPayPwdDialog()
                    else startActivityForResult(Intent(requireActivity(), SetTradePwd2Activity::class.java), 5)
                }
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Sends the order number, the amount as a decimal string and the password after
     * ViewUtils.encryptPwd; success calls onPaySuccess directly, as the third-party path does
     * through PayUtil.
     */
    private fun balancePay(pwd: String) {
        val money = (if (order.state == 15) order.cancelMoney else order.payMoney) ?: 0.0
        val orderNo = order.orderNo ?: ""
        val params = mapOf(
            "orderNo" to orderNo,
            "payMoney" to "$money",
            "payPwd" to ViewUtils.encryptPwd(pwd)
        )
        showLoading(cancelable = false)
        val observable = ApiUrls.apiService.post("ec/userOrder/payOrderBalance", params.toRequestBody())
        ViewUtils.schedule(observable).subscribe(object : RespSubscriber<String>(this) {
            override fun onSuccess(t: String?, msg: String?) {
                onPaySuccess()
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // && binds tighter than ||, so code 2 alone qualifies, or code 1 with the
                // wrong-password message; retry reopens the password dialog, the other button
                // opens phone validation with type 3.
                if (code == 2 || code == 1 && msg.contains("支付密码错误")) {
                    val dialog = ConfirmDialog()
                    dialog.arguments = Bundle().apply {
                        putString("msg", "交易密码错误，请重试")
                        putString("left", "重试")
                        putString("right", "忘记密码")
                    }
                    dialog.setCallback { type, _ ->
                        if (type == 0)
                            showPayPwdDialog()
                        else {
                            val intent = Intent(requireActivity(), ValidPhoneActivity::class.java)
                            intent.putExtra("type", 3)
                            startActivityForResult(intent, 3)
                        }
                    }
                    dialog.show(childFragmentManager, "cd")
                }
            }
        })
    }

    /**
     * Posts the plain map to pay/wechatPay, converts the returned JSON to PayInfo with Gson and
     * hands it to PayUtil.weChatPay; the result arrives later through onPaySuccess.
     */
    private fun getWeChatPayInfo() {
        val money = (if (order.state == 15) order.cancelMoney else order.payMoney) ?: 0.0
        val orderNo = order.orderNo ?: ""
        val body = "${getString(R.string.app_name)}乘车费用"//商品描述
        val params = mapOf(
            "orderNo" to orderNo,
            "body" to body,
            "price" to "${money}"
        )
        showLoading(cancelable = false)
        val observable = ApiUrls.apiService.post("pay/wechatPay", params)
        ViewUtils.schedule(observable).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(data: JsonObject?, msg: String?) {
                data?.let {
                    val type = object : TypeToken<PayInfo>() {}.type
                    val payInfo = Gson().fromJson<PayInfo>(it, type)
                    PayUtil.weChatPay(payInfo)
                }
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * The server returns an orderInfo string that PayUtil.aliPay uses; the body has the amount
     * appended with Kotlin's Double formatting, so 25.50 appears as "25.5".
     */
    private fun getAliPayInfo() {
        val money = (if (order.state == 15) order.cancelMoney else order.payMoney) ?: 0.0
        val orderNo = order.orderNo ?: ""
        val subject = "${getString(R.string.app_name)}乘车费用"//商品名称
        val body = "${getString(R.string.app_name)}乘车费用${money}"//商品描述
        val params = mapOf(
            "orderNo" to orderNo,
            "subject" to subject,
            "body" to body,
            "price" to "${money}"
        )
        showLoading(cancelable = false)
        val observable = ApiUrls.apiService.post("pay/aliPay", params)
        ViewUtils.schedule(observable).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(data: JsonObject?, msg: String?) {
                data?.let {
                    val orderInfo = it.getString("orderInfo")
                    PayUtil.aliPay(context!!, orderInfo)
                }
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Checks run in order: a zero score is rejected first, then at least one tag or non-empty
     * trimmed text is required. The score is sent as a Float string, so 4.5 becomes "4.5" and 5
     * becomes "5.0".
     */
    private fun submit() {
        val content = requireView().findViewById<EditText>(R.id.et_content).text.toString().trim()
        val selectedList = evaluateOptions.filter { it.isSelected }
        val score = requireView().findViewById<RatingBar>(R.id.rb_score).rating
        if (score == 0f) {
            Toast.makeText(requireActivity(), "请先给此次服务打分", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedList.isEmpty() && content.isEmpty()) {
            Toast.makeText(requireActivity(), "评价内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        val userId = MMKV.defaultMMKV().decodeString("userId")
        val orderId = order.orderId ?: ""
        val driverId = order.driverId ?: ""
        val params = hashMapOf<String, String?>(
            "userId" to userId,
            "driverId" to driverId,
            "orderId" to orderId,
            "serviceScore" to "$score",
            "moduleId" to "2"
        )
        if (content.isNotEmpty()) params["detail"] = content
        // Joined with "|", the same separator getEvaluateData splits on, so the saved tags can be
        // rebuilt from this string.
        if (selectedList.isNotEmpty()) params["templateContent"] =
            selectedList.joinToString("|") { it.content ?: "" }
        showLoading()
        val observable =
            ApiUrls.apiService.post("evaluationComplaint/evaluation", params.toRequestBody())
        ViewUtils.schedule(observable).subscribe(object : RespSubscriber<JsonObject>(this) {
            override fun onSuccess(t: JsonObject?, msg: String?) {
                Toast.makeText(requireActivity(), "评价成功", Toast.LENGTH_SHORT).show()
                // A local evaluation is built so refreshUI takes the read-only branch without a
                // new request.
                val userEvaluation = UserEvaluate(score)
                if (selectedList.isNotEmpty()) userEvaluation.templateContent =
                    params["templateContent"]
                userEvaluation.detail = content
                order.userEvaluation = userEvaluation

                refreshUI()
            }

            override fun showToast(): Boolean = true

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Outside state 15 the order moves to state 9 and refreshUI shows the rating form, provided no
     * evaluation exists; the host activity, if it is OrderDetailActivity, is told the new state.
     */
    override fun onPaySuccess() {
        if (order.state != 15) {
            order.state = 9//待评价
            refreshUI()
            if (activity is OrderDetailActivity) (activity as OrderDetailActivity).refreshState(
                order.state
            )
        } else {
            // For a paid cancellation fee only the host is notified; this fragment's views stay as
            // they were.
            if (activity is OrderDetailActivity) (activity as OrderDetailActivity).onCancelFeePaid()
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops PayUtil from calling into this fragment;
        // unregisterApp pairs with the initWeChatPay call.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
