/*
 * Shows a bottom-anchored dialog activity with two mutually exclusive choices, take a bike or no
 * bike. The choice is restored from the "is_take_bike" int extra and returned through the same
 * extra. onCreate sets the layout before the listeners and the restore step look up views by id.
 * Both directions use 0 for check_take_bike and any other value for check_no_bike, so a 0 passed
 * in and confirmed unchanged comes back as 0.
 */
package com.privevex.user.dialog

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import cn.kt.baselib.activity.DialogActivity
import com.yqtravel.user.R

class BikeSelectDialog : DialogActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_folder_bike)

        window.setGravity(Gravity.BOTTOM)

        setupClickListeners()
        restoreBikeSelection()
    }

    private fun setupClickListeners() {
        // 点击整行：选中 check_no_bike，取消 check_take_bike
        findViewById<LinearLayout>(R.id.ll_bike).setOnClickListener {
            val noBike = findViewById<CheckBox>(R.id.check_no_bike)
            // Because this acts only on an unchecked box, tapping the selected row never clears
            // it, and once one box is checked exactly one stays checked.
            if (!noBike.isChecked) {
                noBike.isChecked = true
                findViewById<CheckBox>(R.id.check_take_bike).isChecked = false
            }
        }

        // 点击整行：选中 check_take_bike，取消 check_no_bike
        findViewById<LinearLayout>(R.id.ll_bike_select).setOnClickListener {
            val takeBike = findViewById<CheckBox>(R.id.check_take_bike)
            if (!takeBike.isChecked) {
                takeBike.isChecked = true
                findViewById<CheckBox>(R.id.check_no_bike).isChecked = false
            }
        }

        // 确定按钮：回调选中的值给上层
        findViewById<TextView>(R.id.text_confirm_bike).setOnClickListener {
            val resultIntent = Intent().apply {
                putExtra(
                    "is_take_bike",
                    if (findViewById<CheckBox>(R.id.check_take_bike).isChecked) 0 else 1
                )
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun restoreBikeSelection() {
        // Without the extra, the boxes keep their layout state, and confirming with
        // check_take_bike unchecked returns 1.
        if (intent.hasExtra("is_take_bike")) {
            val isTakeBike = intent.getIntExtra("is_take_bike", 0)
            // 值为 0 时选中 check_take_bike，否则选中 check_no_bike
            findViewById<CheckBox>(R.id.check_take_bike).isChecked = isTakeBike == 0
            findViewById<CheckBox>(R.id.check_no_bike).isChecked = isTakeBike != 0
        }
    }

    override fun exitAnim(): Int {
        return R.anim.slide_out_bottom
    }
}
