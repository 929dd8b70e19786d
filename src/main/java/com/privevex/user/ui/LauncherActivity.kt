package com.privevex.user.ui

import android.os.Bundle
import cn.kt.baselib.activity.BaseActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivity

/**
 * The launcher: the guide on a first run, the home screen after that.
 */
class LauncherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (MMKV.defaultMMKV().decodeBool("isFirst", true)) {
            startActivity<GuideActivity>()
        } else {
            startActivity<MainActivity>()
        }
        finish()
    }
}
