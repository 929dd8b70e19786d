/*
 * Collects the cardholder name, ID number, bank card number and bank name, and checks each one. It
 * then posts them to "wallet/bindBank", with the name, ID and card number Base64-encoded. On
 * success, BankCardSubscriber marks the activity as bound, stores the card details in the default
 * MMKV, and opens SetTradePwd2Activity with request code 0. When that screen returns RESULT_OK,
 * this activity also returns RESULT_OK and finishes. The isBindBank flag is shared by the activity
 * and its nested listener, so a later tap skips the request and goes straight to the trade
 * password screen.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.view.View
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.ViewUtils
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_bind_bank_card.*
import org.jetbrains.anko.startActivityForResult

/**
 * 绑定银行卡
 */
class BindBankCardActivity : TitleActivity() {

    /**
     * Only BankCardSubscriber.onSuccess sets this to true. After that, every Next tap opens
     * SetTradePwd2Activity instead of posting again. It lives only in memory.
     */
    private var isBindBank = false

    /**
     * Lazily read once from the launching intent, and 0 when the extra is absent.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_bank_card)
        setTitle(getString(R.string.str_user_bind_bank_card))
        tv_next.setOnClickListener(
            BankCardClickListener(
                this
            )
        )
        changeUI()
    }

    /**
     * Request code 0 is the trade password screen. Its RESULT_OK ends the whole binding flow, so
     * the result is passed upward. Any other code, or a cancelled result, keeps this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Sets up the step indicator for the bind-card step. It hides the trade password dot and
     * label, recolours line2, and selects the bind-card dot and label.
     */
    private fun changeUI() {
        ViewUtils.hide(tv_dot_trade_pwd)
        ViewUtils.hide(tv_set_trade_pwd)
        line2.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.color_b0b
            )
        )
        tv_dot_bind_card.isSelected = true
        tv_bind_card.isSelected = true
    }

    /**
     * Keeps the activity so it can read its inputs and set isBindBank. The fields are checked in
     * order: name, ID, card, then bank name. Checking stops at the first failure.
     */
    class BankCardClickListener(private val activity: BindBankCardActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // 持卡人姓名
            val name: String
            // apply is inline, so the return inside it exits onClick itself and no request is
            // sent.
            activity.et_name.text.toString().trim().apply {
                if (isEmpty()) {
                    Toast.makeText(activity, "持卡人姓名不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                name = this
            }
            // 证件号
            val idCard: String
            activity.et_id_card.text.toString().trim().apply {
                if (isEmpty()) {
                    Toast.makeText(activity, "身份证号不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                // Only the length is checked here. For example, a 17-character ID is rejected,
                // while any 15- or 18-character text passes.
                if (length != 15 && length != 18) {
                    Toast.makeText(activity, "身份证格式不正确", Toast.LENGTH_SHORT).show()
                    return
                }
                idCard = this
            }
            // 银行卡号
            val bankCard: String
            activity.et_bank_card.text.toString().trim()
                .apply {
                    if (isEmpty()) {
                        Toast.makeText(activity, "银行卡号不能为空", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // A card number needs at least 16 characters, and there is no upper limit.
                    if (length < 16) {
                        Toast.makeText(activity, "", Toast.LENGTH_SHORT).show()
                        return
                    }
                    bankCard = this
                }
            // 银行名称
            val bankName: String
            activity.et_bank_name.text.toString().trim().apply {
                if (isEmpty()) {
                    Toast.makeText(activity, "银行名称不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!contains("")) {
                    Toast.makeText(activity, "请输入正确的银行名称", Toast.LENGTH_SHORT).show()
                    return
                }
                bankName = this
            }

            // Already bound in this activity instance, so no second bind request is posted.
            if (activity.isBindBank) {
                activity.startActivityForResult<SetTradePwd2Activity>(0)
                return
            }

            activity.showLoading()
            // Can be null when no "userId" was ever stored, and it is sent as is.
            val userId = MMKV.defaultMMKV().decodeString("userId")
            // NO_WRAP gives a single-line value with no trailing newline. The bank name is the
            // only field sent as plain text.
            val cardNo = Base64.encodeToString(bankCard.toByteArray(), Base64.NO_WRAP)
            val idCard64 = Base64.encodeToString(idCard.toByteArray(), Base64.NO_WRAP)
            val ownerName = Base64.encodeToString(name.toByteArray(), Base64.NO_WRAP)
            ViewUtils.applySchedulers(
                ApiUrls.instance.apiService.post(
                    "wallet/bindBank",
                    mapOf(
                        "userId" to userId,
                        "bankName" to bankName,
                        "cardNo" to cardNo,
                        "idCard" to idCard64,
                        "ownerName" to ownerName
                    ).toRequestBody()
                )
            )
                .subscribe(
                    BankCardSubscriber(
                        true, activity, activity,
                        this, cardNo, bankName, ownerName, name, idCard, bankCard
                    )
                )
        }

        /**
         * Passing true enables RespSubscriber's toasts through showToast(). Only superView reaches
         * the parent class; view is accepted but not kept.
         */
        class BankCardSubscriber(
            private val handleError: Boolean,
            view: BaseView,
            superView: BaseView,
            private val clickListener: BankCardClickListener,
            private val cardNo: String,
            private val bankName: String,
            private val ownerName: String,
            private val name: String,
            private val idCard: String,
            private val bankCard: String
        ) :
            RespSubscriber<Any>(superView) {

            override fun showToast(): Boolean {
                return handleError
            }

            /**
             * Stores the Base64 card number and owner name together with the plain bank name. It
             * then opens the same trade password screen that a later tap would open.
             */
            override fun onSuccess(resp: Any?, msg: String?) {
                resp as JsonObject?
                clickListener.activity.isBindBank = true
                MMKV.defaultMMKV().apply {
                    encode("bankCard", cardNo)
                    encode("bankName", bankName)
                    encode("bankCardUserName", ownerName)
                }
                clickListener.activity.startActivityForResult<SetTradePwd2Activity>(0)
            }

            /**
             * Leaves all error handling, including the toast allowed by handleError, to
             * RespSubscriber.
             */
            override fun onError(errCode: Int, err: String) {
                super.onError(errCode, err)
            }
        }
    }
}
