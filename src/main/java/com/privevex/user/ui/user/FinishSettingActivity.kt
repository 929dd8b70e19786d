/*
 * Shows the last screen of a three-step flow with every step indicator selected. Both buttons
 * report RESULT_OK to the caller and close the screen, and the withdraw button first opens
 * WithdrawActivity. The "type" intent extra decides whether those buttons are visible at all.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.ViewUtils
import com.yqtravel.user.R
import org.jetbrains.anko.startActivity

class FinishSettingActivity : TitleActivity() {
    /**
     * A missing extra reads as 0, which hides the action row.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finish_setting)
        setTitle(getString(R.string.user_finish_setting))

        findViewById<TextView>(R.id.tv_back_wallet).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<TextView>(R.id.tv_withdraw).setOnClickListener {
            // The withdrawal screen is started before this one reports its result and finishes, so
            // it opens on top while the caller still receives RESULT_OK.
            startActivity<WithdrawActivity>()
            setResult(Activity.RESULT_OK)
            finish()
        }

        findViewById<TextView>(R.id.tv_dot_step1).isSelected = true
        findViewById<TextView>(R.id.tv_dot_step2).isSelected = true
        findViewById<TextView>(R.id.tv_dot_step3).isSelected = true
        findViewById<TextView>(R.id.tv_step1).isSelected = true
        findViewById<TextView>(R.id.tv_step2).isSelected = true
        findViewById<TextView>(R.id.tv_step3).isSelected = true
        // Any nonzero type shows ll_actions. A value of 0, including a missing extra, hides it.
        if (type != 0) {
            ViewUtils.show(findViewById<LinearLayout>(R.id.ll_actions))
        } else {
            ViewUtils.hide(findViewById<LinearLayout>(R.id.ll_actions))
        }
    }
}
