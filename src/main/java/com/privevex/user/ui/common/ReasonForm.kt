/*
 * Turns a TitleActivity into a reason picker. It sets the layout and title, adds one RadioButton
 * per string in the reasons array and hands the checked button's text to send on confirm.
 */
package com.privevex.user.ui.common

import android.view.View
import android.widget.RadioButton
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_reason_form.*
import org.jetbrains.anko.toast

/** Shows the reason form (cancel, complaint): one of [reasons] must be picked before [send] gets it. */
fun TitleActivity.reasonForm(title: String, reasons: Int, confirm: String, send: (String) -> Unit) {
    setContentView(R.layout.activity_reason_form)
    setTitle(title)
    tv_prompt.text = "请选择$title" + "原因"
    tv_confirm.text = confirm
    resources.getStringArray(reasons).forEach {
        // generateViewId gives each button its own id, which the RadioGroup needs to keep one
        // checked and to report checkedRadioButtonId.
        rg_reason.addView(RadioButton(this).apply { id = View.generateViewId(); text = it })
    }
    tv_confirm.setOnClickListener {
        // With none checked the id is -1, findViewById returns null, and the toast is shown
        // instead of calling send.
        val reason = rg_reason.findViewById<RadioButton>(rg_reason.checkedRadioButtonId)?.text?.toString()
        if (reason == null) toast("请选择原因") else send(reason)
    }
}
