package com.privevex.user.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_change_phone.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * 更换手机号: the old phone is verified first (ValidOldPhoneActivity, which goes on to
 * SetNewPhoneActivity); a phone no longer in use goes to PhoneUnusedActivity.
 */
class ChangePhoneActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        setTitle(R.string.str_change_phone)
        tv_next.setOnClickListener { startActivityForResult<ValidOldPhoneActivity>(0) }
        tv_no_longer_use.setOnClickListener { startActivity<PhoneUnusedActivity>() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
