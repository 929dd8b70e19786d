/*
 * Edits a remark made of three preset check-box tags plus free text, and returns it to the caller
 * as a result. onCreate splits the incoming "content" extra by commas into ticked boxes and
 * leftover text. submit rebuilds a comma-joined string from the ticked boxes and the text field,
 * and finishes with it in the "remark" extra.
 */
package com.privevex.user.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.ViewUtils

import com.jakewharton.rxbinding2.widget.RxTextView
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_set_remark.*

class SetRemarkActivity:TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_remark)
        setTitle(getString(R.string.str_remark))
        tv_right.apply {
            text = getString(R.string.str_confirm)
            setTextColor(ContextCompat.getColor(this@SetRemarkActivity,R.color.colorAccent))
            setOnClickListener {
                submit()
            }
        }
        // Shows how many of the 60 characters are left
        ViewUtils.bindTo(RxTextView.afterTextChangeEvents(et_content).skipInitialValue().subscribe {
            if(it.editable()!=null){
                // The count falls from 60 by the current text length, so 12 typed characters show
                // 48. Because the initial value is skipped, the count changes only once the text
                // is edited.
                tv_count.text = (60-it.editable().toString().length).toString()
            }
        },this)

        val oldRemark = intent.getStringExtra("content")
        if(oldRemark.isNotEmpty()){
            // Preset tags tick their check boxes, everything else goes back into the text field
            val splits = oldRemark.split(",")
            val text = StringBuilder()
            if(splits.isNotEmpty()){
                for (item in splits) {
                    when(item){
                        "开双闪等我"-> cb1.isChecked = true
                        "愿等15分钟"-> cb2.isChecked = true
                        "不爱聊天"-> cb3.isChecked = true
                        else-> text.append(if (text.isEmpty()) item else ",$item")
                    }
                }
            }
            et_content.setText(text)
        }
    }

    private fun submit(){
        // Each ticked box adds its label and a comma, in the fixed order cb1, cb2, cb3.
        val remark = StringBuilder()
        if(cb1.isChecked){
            remark.append(cb1.text.toString())
            remark.append(",")
        }
        if(cb2.isChecked){
            remark.append(cb2.text.toString())
            remark.append(",")
        }
        if(cb3.isChecked){
            remark.append(cb3.text.toString())
            remark.append(",")
        }
        val content = et_content.text.toString()
        val intent = Intent()
        // With text present, the last tag's comma separates it from the text: tags A and B plus
        // text c give "A,B,c". With tags only, the trailing comma is removed, giving "A,B".
        if(!remark.isEmpty() || !content.isEmpty()) {
            if (!content.isEmpty()) {
                remark.append(content)
            } else {
                if (remark.endsWith(","))
                    remark.deleteCharAt(remark.length - 1)
            }
            intent.putExtra("remark", "$remark")
        }else{
            // With nothing ticked or typed, the result is still RESULT_OK, carrying an empty
            // remark rather than no extra.
            intent.putExtra("remark","")
        }
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

}
