/*
 * Sets up a titled screen from a fixed layout; no data is read or loaded here.
 */
package com.privevex.user.ui.replace_car.fragments

import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R

class RCTripRecordActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replace_trip_record_detail)
        title = "行程录音"
    }
}
