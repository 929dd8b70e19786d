package com.privevex.user.ui.user.dialog

import android.os.Bundle
import android.view.View
import cn.kt.baselib.view.PasswordInputEdt
import com.privevex.user.ui.common.dialog.BottomDialog
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_pay_password.*

/**
 * The pay password box for balance payments and withdrawals. Arguments "money" (shown as ¥money)
 * and "msg" (the line above it). The sixth digit calls back (1, password) and closes; the close
 * button calls back (0, null).
 */
class PayPasswordDialog : BottomDialog<String>(R.layout.dialog_pay_password) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_msg.text = arguments?.getString("msg") ?: ""
        tv_money.text = "¥${arguments?.getString("money") ?: ""}"
        tv_close.setOnClickListener { close(0, null) }
        et_pwd.setOnInputOverListener(object : PasswordInputEdt.OnInputOverListener {
            override fun onInputOver(pwd: String?) = close(1, pwd)
            override fun onInputChanged(pwd: String?) {}
        })
    }

    private fun close(type: Int, pwd: String?) {
        dismissDialog()
        callback?.invoke(type, pwd)
    }
}
