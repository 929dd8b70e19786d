/*
 * Shows the user's stored area code and masked phone number, and opens ChangePhoneActivity when
 * the change text is tapped. Reading the number in onResume rather than onCreate means the text is
 * rebuilt each time the screen returns to the front, for example after the change screen closes.
 */
package com.privevex.user.ui.user

import android.os.Bundle

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.hidePhone
import com.yqtravel.user.R

import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.activity_my_phone.*
import org.jetbrains.anko.startActivity

class MyPhoneActivity:TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_phone)
        setTitle("手机号")
        tv_change_phone.setOnClickListener { startActivity<ChangePhoneActivity>() }
    }

    override fun onResume() {
        super.onResume()
        getPhone()
    }

    private fun getPhone() {
        // A missing key gives an empty string, so the text still builds with nothing after the
        // area code.
        val phone = MMKV.defaultMMKV().decodeString("userPhone", "")
        // The area code, a space and the masked number fill the single placeholder of
        // str_current_phone.
        val content = getString(R.string.str_current_phone, "${MMKV.defaultMMKV().decodeString("userPhoneArea", "")} ${ phone.hidePhone() }")
        setPhoneStyle(content)
    }

    // styles the text from index 8 to the end
    private fun setPhoneStyle(text: String) {
        // The range relies on the label before the number being eight characters long. The colour
        // is applied to the same range as the style.
        tv_phone.text = SpanBuilder(text)
                .setStyle(8,text.length,16)
                .setColor(8,text.length)
                .build()

    }
}
