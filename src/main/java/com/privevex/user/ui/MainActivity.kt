package com.privevex.user.ui

import android.os.Bundle
import cn.kt.baselib.activity.BaseActivity
import com.yqtravel.user.R

/**
 * The home screen.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
