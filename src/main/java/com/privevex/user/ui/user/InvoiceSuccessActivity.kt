/*
 * Shows a fixed "submitted" screen for an invoice with two buttons: one closes it, and the other
 * fetches the invoice detail. The fetch posts the stored userId and this screen's "id" and hands
 * the reply to InvoiceOpenSubscriber, which opens the detail screen and finishes this one.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.showLoading
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.mask
import com.privevex.user.api.ApiUrls
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_buy_success.*

class InvoiceSuccessActivity : TitleActivity() {
    // Read from the launching intent on first use in getDetail; it is null if no "id" extra was
    // passed.
    private val id by lazy { intent.getStringExtra("id") }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        setTitle("完成开票")
        tv_state.text = "提交成功"
        tv_info.text = "我们将在24小时内为您寄出发票"
        tv_continue_buy.text = "回到开具发票"
        tv_back_wallet.text = "查看开票详情"
        tv_tip1.mask()
        tv_tip2.mask()
        tv_continue_buy.setOnClickListener { finish() }
        tv_back_wallet.setOnClickListener {
            getDetail()
        }
    }

    override fun finish() {
        // Both buttons end here, through finish() directly or through the subscriber, so the
        // caller gets RESULT_OK either way.
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    private fun getDetail() {
        showLoading()
        val map = mapOf("userId" to MMKV.defaultMMKV().decodeString("userId"), "id" to id)
        ApiUrls.apiService.post("invoice/detail", map.toRequestBody())
                .applySchedulers()
                .subscribe(InvoiceOpenSubscriber(true, this, this, this@InvoiceSuccessActivity))
    }
}
