package com.privevex.user.ui.user

import android.app.Activity
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.privevex.user.dialog.ChangeBoundPhoneDialog
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_set_new_phone.*

/**
 * The new phone, once the old one is verified: ChangeBoundPhoneDialog takes it with its SMS code
 * and saves it; RESULT_OK then goes back to ValidOldPhoneActivity.
 */
class SetNewPhoneActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_new_phone)
        setTitle(R.string.str_set_new_phone)
        tv_next.setOnClickListener { showPhoneDialog() }
        if (savedInstanceState == null) showPhoneDialog()
    }

    private fun showPhoneDialog() {
        val dialog = ChangeBoundPhoneDialog()
        dialog.setCallback { state, _ ->
            if (state == 1) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        dialog.showDialog(supportFragmentManager, "phone")
    }
}
