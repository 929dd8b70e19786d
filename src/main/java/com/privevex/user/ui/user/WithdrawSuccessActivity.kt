/*
 * Shows the screen after a withdrawal request is sent, reusing the purchase-success layout with
 * each text replaced. Both buttons close it through finish(), which returns RESULT_OK either way.
 * Only the continue button first sets continueWithdraw, so only then does the returned intent
 * carry extra "type" = 1, which lets the caller tell the two buttons apart.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R

/**
 * 提现完成页面
 */
class WithdrawSuccessActivity : TitleActivity() {
    private var continueWithdraw = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_success)
        setTitle("完成提现")

        findViewById<TextView>(R.id.tv_state).text = "成功提交提现申请"
        findViewById<TextView>(R.id.tv_info).text = "等待平台审核打款"
        findViewById<TextView>(R.id.tv_continue_buy).text = "继续提现"
        findViewById<TextView>(R.id.tv_tip1).text = "审核通过后2-7个工作日内完成打款"
        findViewById<TextView>(R.id.tv_tip2).text = "如遇到问题请及时联系平台客服"

        findViewById<TextView>(R.id.tv_continue_buy).setOnClickListener {
            continueWithdraw = true
            finish()
        }
        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener {
            finish()
        }
    }

    /**
     * Overridden so that every way of closing sets a result, including the back key, whose default
     * handling calls finish(). The flag must be set before finish() is called.
     */
    override fun finish() {
        if (continueWithdraw) {
            val intent = Intent()
            intent.putExtra("type", 1)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
