/*
 * Lets the user edit a remark, pre-filled from the "remark" extra. On save, it returns the trimmed
 * text in a "remark" extra with RESULT_OK and finishes. Empty input only shows a toast and leaves
 * the screen open.
 */
package com.privevex.user.ui.replace_car

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_remark_driver.*

class RemarkActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remark_driver)
        setTitle("填写备注")

        //显示编辑备注的内容
        if(intent.getStringExtra("remark").isNotEmpty()){
            et_remark.setText(intent.getStringExtra("remark"))
        }

        //保存备注
        text_add_remark.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so it is rejected.
            val normalText = et_remark.text.trim().toString()
            if(normalText.isEmpty()){
                Toast.makeText(this, "请输入备注内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val data = Intent()
            data.putExtra("remark", et_remark.text.trim().toString())
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

}
