/*
 * Confirms a purchase and always returns RESULT_OK to the caller. The continue-buying button also
 * adds the extra "type" = 1, so the caller can tell the two exits apart.
 */
package com.privevex.user.ui.user

import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_buy_success.*

class BuySuccessActivity : TitleActivity() {

    // This flag is set only by the continue button and is read in finish.
    private var continueBuy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_buy_success)
        title = "购买成功"

        tv_continue_buy.setOnClickListener {
            continueBuy = true
            finish()
        }
        tv_back_wallet.setOnClickListener { finish() }
    }

    // Every close that calls finish, including the default back action, sets the result here
    // first.
    override fun finish() {
        if (continueBuy) {
            val data = Intent()
            data.putExtra("type", 1)
            setResult(RESULT_OK, data)
        } else {
            setResult(RESULT_OK)
        }
        super.finish()
    }


}
