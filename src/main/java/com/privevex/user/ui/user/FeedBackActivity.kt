/*
 * Collects free-text feedback, shows a live remaining-character count, and posts the text with the
 * stored user id to the more/feedback endpoint. onCreate wires the submit button to feedBack and
 * subscribes to edits of the input field. feedBack rejects empty input, shows loading and sends
 * the request, and FeedBackSubscriber shows a thank-you toast and closes the activity on success.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.mvp.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.bindLifecycle
import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.textChanges
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_feed_back.*

class FeedBackActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_back)

        setTitle(getString(R.string.str_feed_back))
        tv_right.text = getString(R.string.str_submit)
        tv_right.setOnClickListener { feedBack() }
        // skipInitialValue means the counter text is first updated on the first edit, not on
        // creation; bindLifecycle ties the subscription to this activity.
        et_content.textChanges().skipInitialValue().subscribe {
            // ASCII characters count as half a character
            var count = 0.0
            for (ch in (it ?: "")) {
                // Example: "ab中" weighs 0.5 + 0.5 + 1 = 2.0 and shows 198; "abc" weighs 1.5, and
                // 198.5 is truncated by toInt to 198.
                count += if (ch < 128.toChar()) {
                    0.5
                } else {
                    1.0
                }
            }

            tv_count.text = getString(R.string.str_feed_back_count, (200 - count).toInt())
        }
            .bindLifecycle(this)
    }

    private fun feedBack() {
        val content = et_content.text.toString()
        // Only a zero-length string is rejected; text made only of spaces is still sent.
        if (content.isEmpty()) {
            Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // Falls back to an empty id when no user id has been stored.
        val userId = MMKV.defaultMMKV().decodeString("userId", "")
        showLoading()
        ApiUrls.apiService.post(
            "more/feedback",
            mapOf(
                "content" to content,
                "userId" to userId,
                "userType" to "1"
            ).toRequestBody()
        ).applySchedulers()
            .subscribe(FeedBackSubscriber(true, this, this, this))
    }

    private class FeedBackSubscriber : RespSubscriber<JsonObject> {

        private var handleError: Boolean = false
        private var baseView: BaseView? = null
        private val activity: FeedBackActivity

        /**
         * The activity is passed both as the view for the base subscriber and as the target for
         * the toast and finish calls.
         */
        constructor(handleError: Boolean, baseView: BaseView?, view: BaseView?, activity: FeedBackActivity) : super(view) {
            this.handleError = handleError
            this.baseView = baseView
            this.activity = activity
        }

        /**
         * Returns the flag given at construction, which feedBack sets to true.
         */
        override fun showToast(): Boolean {
            return handleError
        }

        /**
         * The response body is not read; any success closes the screen.
         */
        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "感谢你的反馈，我们将及时处理！", Toast.LENGTH_SHORT).show()
            activity.finish()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
