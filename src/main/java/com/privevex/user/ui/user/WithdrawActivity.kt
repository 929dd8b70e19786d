/*
 * Shows the balance, the bound card and recent withdrawal records, and turns an entered amount
 * into a withdrawal confirmed with the pay password. refresh runs on every onResume and fills
 * balance, payPwd and cardNo. withdraw checks these before showing PayPasswordDialog, whose
 * password goes to submit. Returning from binding a card or setting a password therefore reloads
 * the wallet with no extra handling.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Base64
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.getDouble
import cn.kt.baselib.utils.getString
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.models.WithdrawRecord
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.adapters.WithdrawRecordAdapter
import com.privevex.user.ui.user.dialog.PayPasswordDialog
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

/**
 * The wallet balance and its withdrawal to the bound bank card (with the pay password), with the
 * withdrawal records; the title bar's right text opens the account statement.
 */
class WithdrawActivity : TitleActivity() {
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * These hold the last wallet/home reply and stay zero or empty until it arrives. Until then
     * withdraw stops at the card message.
     */
    private var balance = 0.0
    private var payPwd = ""
    private var cardNo = ""
    private val records = ArrayList<WithdrawRecord>()
    private val adapter by lazy { WithdrawRecordAdapter(records) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        title = "我的余额"
        rightTextView.text = "账户明细"
        rightTextView.setOnClickListener { startActivity<FinanceDetailActivity>() }
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = adapter
        // Tapping the card row opens binding only while no card is known.
        tv_bank.setOnClickListener { if (cardNo.isEmpty()) startActivityForResult<BindBankCardActivity>(1, "type" to 1) }
        tv_all.setOnClickListener { et_money.setText(ViewUtils.format(balance)) }
        tv_withdraw.setOnClickListener { withdraw() }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        ApiUrls.apiService.post("wallet/home", mapOf("id" to userId).toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    // cardNo arrives Base64-encoded and is decoded to text; an empty value means
                    // no card.
                    balance = resp.getDouble("balanceMoney")
                    payPwd = resp.getString("payPwd")
                    cardNo = String(Base64.decode(resp.getString("cardNo"), Base64.NO_WRAP))
                    tv_balance.text = ViewUtils.format(balance)
                    // Only the last four digits are shown, next to the bank name.
                    tv_bank.text = if (cardNo.isEmpty()) "添加银行卡" else "${resp.getString("bankName")}（尾号${cardNo.takeLast(4)}）"
                }
            })
        // Only the first page of 20 records is loaded. The list is cleared and refilled in place
        // because the adapter holds it.
        ApiUrls.apiService.post("wallet/withdrawList", mapOf("userId" to userId, "current" to "1", "size" to "20").toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<ArrayList<WithdrawRecord>>(this) {
                override fun onSuccess(resp: ArrayList<WithdrawRecord>?, msg: String?) {
                    records.clear()
                    records.addAll(resp ?: emptyList())
                    adapter.notifyDataSetChanged()
                }
            })
    }

    private fun withdraw() {
        // Text that is not a number counts as 0.0 and is refused as no amount.
        val money = et_money.text.toString().toDoubleOrNull() ?: 0.0
        // The checks run in order: card, then pay password (with none set, SetTradePwd2Activity
        // opens with request 5), then amount. With a balance of 100.0, 150 gives 余额不足 and 100 goes
        // on to the dialog.
        when {
            cardNo.isEmpty() -> toast("请先绑定银行卡")
            payPwd.isEmpty() -> startActivityForResult<SetTradePwd2Activity>(5)
            money <= 0 -> toast("请输入提现金额")
            money > balance -> toast("余额不足")
            else -> PayPasswordDialog().withArguments("money" to ViewUtils.format(money), "msg" to "提现金额").apply {
                // Only type 1, a completed password, submits; closing the dialog does nothing.
                setCallback { type, pwd -> if (type == 1) submit(money, pwd.toString()) }
            }.show(supportFragmentManager, "ppd")
        }
    }

    private fun submit(money: Double, pwd: String) {
        showLoading()
        // The amount is sent as the same formatted text the dialog showed, and the password only
        // after ViewUtils.encrypt.
        ApiUrls.apiService.post("wallet/withdraw", mapOf("userId" to userId, "money" to ViewUtils.format(money),
            "payPwd" to ViewUtils.encrypt(pwd)).toRequestBody())
            .applySchedulers().subscribe(object : RespSubscriber<Any>(this) {
                override fun onSuccess(resp: Any?, msg: String?) {
                    et_money.setText("")
                    startActivityForResult<WithdrawSuccessActivity>(2)
                }
            })
    }

    /** Back from the success page: "continue" (type 1) stays here, "back to wallet" leaves. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null data also leaves, since its type is then not 1.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && data?.getIntExtra("type", 0) != 1) finish()
    }
}
