package com.privevex.user.ui.user

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R

/**
 * Tells a user whose phone number is no longer in use how to get the account back.
 */
class PhoneUnusedActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_unused)
        setTitle(getString(R.string.str_phone_unused))
    }
}
