/*
 * Collects three free-text fields and returns them trimmed with RESULT_OK; a blank field comes
 * back as an empty string.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_more_invoice_info.*

/** The invoice's optional lines: remark, company address and phone, bank and account; returns mark, address, bank. */
class MoreInvoiceInfoActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_invoice_info)
        setTitle("更多信息")
        tv_submit.setOnClickListener {
            // Leaving with back instead of the submit button returns no data and no RESULT_OK.
            setResult(Activity.RESULT_OK, Intent().putExtra("mark", et_mark.text.toString().trim())
                .putExtra("address", et_address.text.toString().trim()).putExtra("bank", et_bank.text.toString().trim()))
            finish()
        }
    }
}
