/*
 * Lets the user replace the phone number bound to the account by picking an area code, requesting
 * an SMS code for the new number and then posting the number with that code. `sendSms` and
 * `changePhone` run the same phone checks against the shared `areaCode`, which starts as the China
 * code resource and can be replaced by the result of `SelectCountryCodeActivity`. A successful SMS
 * send disables the get-code button and starts a 60-second countdown that re-enables it. A
 * successful update stores the phone and area in MMKV, passes result 1 with the phone to
 * `callback` and dismisses the dialog.
 */
package com.privevex.user.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.ViewUtils
import com.google.gson.JsonObject
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.user.SelectCountryCodeActivity
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import org.jetbrains.anko.dip

class ChangeBoundPhoneDialog : BaseDialogFragment<String>() {

    /**
     * Read lazily from the default MMKV store; if it is null, `orEmpty()` in `changePhone`
     * substitutes an empty value in the request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    /**
     * Stays empty only until `onViewCreated` sets the default, and both request methods read it.
     */
    private var areaCode: String = ""
    /**
     * Runs for 60000 ms with a tick every 1000 ms, so the label counts down from about 60 to 1
     * before `onFinish` runs.
     */
    private val countDownTimer = CodeCountDownTimer(
        60 * 1000L,
        1000
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fixed 280 by 230 dp size, converted to pixels by `dip`, centred on screen.
        dialog?.window?.setLayout(requireActivity().dip(280), requireActivity().dip(230))
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_change_bound_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both request methods compare against this same resource string to choose which phone
        // rule applies.
        areaCode = getString(R.string.str_china_code)

        view.findViewById<TextView>(R.id.tv_close).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tv_prefix).setOnClickListener {
            // Request code 0 is the value `onActivityResult` checks for.
            startActivityForResult(
                Intent(requireActivity(), SelectCountryCodeActivity::class.java),
                0
            )
        }
        view.findViewById<TextView>(R.id.tv_get_code).setOnClickListener { sendSms() }
        view.findViewById<TextView>(R.id.tv_change_phone).setOnClickListener { changePhone() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 0 that carries data replaces the area code, and the prefix
        // label is reformatted with the new code.
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && data != null) {
            areaCode = data.getStringExtra("code")
            val prefix = requireView().findViewById<TextView>(R.id.tv_prefix)
            prefix.text = getString(R.string.str_country_code, areaCode)
        }
    }

    private fun changePhone() {
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()

        if (phone.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.error_phone_empty), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The China code is validated by `ViewUtils.checkPhone`; any other code only needs at
        // least 8 characters, so "1234567" is rejected and "12345678" passes.
        if (areaCode == getString(R.string.str_china_code)) {
            //验证手机号
            if (!ViewUtils.checkPhone(phone)) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT)
                    .show()
                return
            }
        } else {
            //检测手机号 其他地方不能低于8位
            if (phone.length < 8) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        // The code, unlike the phone, is not trimmed, and only lengths under 4 are rejected: "123"
        // fails while "12345" passes.
        val code = requireView().findViewById<EditText>(R.id.et_code).text.toString()
        if (code.isEmpty()) {
            Toast.makeText(requireActivity(), "验证码不能为空", Toast.LENGTH_SHORT)
                .show()
            return
        }
        if (code.length < 4) {
            Toast.makeText(requireActivity(), "请输入4位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        // The subscriber receives `phone` so that it can save exactly the number that was
        // submitted once the server accepts it.
        showLoading()
        ViewUtils.applySchedulers(
            ApiUrls.apiService.post(
                "safeZone/updatePhone",
                mapOf(
                    "newPhone" to phone,
                    "newAreaNo" to areaCode,
                    "userId" to userId.orEmpty(),
                    "code" to code
                )
            )
        ).subscribe(PhoneUpdateSubscriber(true, this, this, this, phone))
    }

    /**
     * Repeats `changePhone`'s phone checks, so an SMS is only requested for a number that the
     * update step would also accept.
     */
    private fun sendSms() {
        val phone = requireView().findViewById<EditText>(R.id.et_phone).text.toString().trim()

        if (phone.isEmpty()) {
            Toast.makeText(requireActivity(), getString(R.string.error_phone_empty), Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (areaCode == getString(R.string.str_china_code)) {
            //验证手机号
            if (!ViewUtils.checkPhone(phone)) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT)
                    .show()
                return
            }
        } else {
            //检测手机号 其他地方不能低于8位
            if (phone.length < 8) {
                Toast.makeText(requireActivity(), getString(R.string.error_phone_format), Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        // Sent as a GET with the phone, its area code and a fixed `codeType` value.
        showLoading()
        ViewUtils.applySchedulers(
            ApiUrls.apiService.get(
                "smsRecord/sendSms",
                mapOf("phone" to phone, "codeType" to "2", "areaNo" to areaCode)
            )
        ).subscribe(SendSmsSubscriber(true, this, this, this))
    }

    /**
     * Cancelling stops further `onTick` and `onFinish` calls, which reach into this fragment's
     * view.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class PhoneUpdateSubscriber(
        private val errorToast: Boolean,
        private val view: BaseView,
        viewSuper: BaseView,
        private val dialog: ChangeBoundPhoneDialog,
        private val phone: String
    ) :
        RespSubscriber<JsonObject>(viewSuper) {
        /**
         * Stores `dialog.areaCode` as it stands at success time, next to the phone that was
         * captured when the request was made.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(dialog.requireActivity(), "手机号更新成功", Toast.LENGTH_SHORT).show()
            MMKV.defaultMMKV().encode("userPhone", phone)
            MMKV.defaultMMKV().encode("userPhoneArea", dialog.areaCode)

            // Result code 1 tells the caller that the bound phone changed, and the new number goes
            // with it.
            dialog.callback?.onResult(1, phone)
            dialog.dismiss()
        }

        /**
         * Both subscribers are built with true here, so the base class decides toast display from
         * errorToast.
         */
        override fun showToast(): Boolean {
            return errorToast
        }

        /**
         * Adds nothing beyond the base class handling.
         */
        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    private class SendSmsSubscriber(
        private val errorToast: Boolean,
        viewSuper: BaseView,
        view: BaseView,
        private val dialog: ChangeBoundPhoneDialog
    ) :
        RespSubscriber<JsonObject>(viewSuper) {
        /**
         * The button is disabled before the timer starts, so no second SMS can be requested until
         * `onFinish` enables it again.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(dialog.requireActivity(), "发送成功", Toast.LENGTH_SHORT).show()
            dialog.requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled =
                false
            dialog.countDownTimer.start()
        }

        override fun showToast(): Boolean {
            return errorToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }

    /**
     * An inner class, so `requireView()` resolves against the dialog's own view.
     */
    private inner class CodeCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            // Restores a retry label in place of the countdown number.
            requireView().findViewById<TextView>(R.id.tv_get_code).text = "重新获取"
            requireView().findViewById<TextView>(R.id.tv_get_code).isEnabled = true
        }

        /**
         * Shows the whole seconds left by integer division, so 42500 ms displays "42".
         */
        override fun onTick(millisUntilFinished: Long) {
            requireView().findViewById<TextView>(R.id.tv_get_code).text =
                java.lang.String.format("%s", millisUntilFinished / 1000)
        }
    }
}
