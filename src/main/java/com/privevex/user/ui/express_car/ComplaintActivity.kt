package com.privevex.user.ui.express_car

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.ui.common.reasonForm
import com.privevex.user.ui.taxi.api.TC_Api
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_reason_form.*
import org.jetbrains.anko.toast

/**
 * A complaint about the driver of a finished or cancelled order (the three detail screens, request 2,
 * extras "orderId", "driverId"): a reason and an optional text; RESULT_OK once the server has it.
 */
class ComplaintActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reasonForm("投诉", R.array.complaint_reasons, "提交") { complain(it) }
    }

    private fun complain(reason: String) {
        val params = mapOf("userId" to MMKV.defaultMMKV().decodeString("userId", ""), "orderId" to intent.getStringExtra("orderId"),
            "driverId" to intent.getStringExtra("driverId"), "reason" to reason, "detail" to et_remark.text.toString().trim())
        showLoading()
        ApiUrls.apiService.post(TC_Api.COMPLAINT, params.toRequestBody()).applySchedulers()
            .subscribe(object : RespSubscriber<Any>(this) {
                override fun onSuccess(data: Any?, msg: String?) {
                    toast("投诉已提交")
                    setResult(RESULT_OK)
                    finish()
                }
            })
    }
}
