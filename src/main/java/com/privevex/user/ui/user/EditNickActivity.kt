/*
 * Lets the user change their nickname and save it to the server. A debounced text watcher turns
 * the submit button on or off, the click handler trims and checks the text, and updateInfo builds
 * a form from the user id plus any non-empty fields and posts it to user/updateInfo.
 * UpdateInfoSubscriber handles the reply by showing a success toast and closing the screen.
 */
package com.privevex.user.ui.user

import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applyFlowableSchedulers
import cn.kt.baselib.utils.applyObservableSchedulers
import cn.kt.baselib.utils.bindActivity
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.jakewharton.rxbinding2.widget.afterTextChangeEvents
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.privevex.user.utils.toRequestBody
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_edit_nick.*
import java.util.concurrent.TimeUnit

class EditNickActivity : TitleActivity() {
    /**
     * Read lazily from the default MMKV store, so the lookup happens at the first request rather
     * than when the activity is built.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId", "") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_nick)
        setTitle("昵称")
        //监听内容变更
        et_content.afterTextChangeEvents()
                .debounce(300, TimeUnit.MILLISECONDS).applyObservableSchedulers().subscribe {
            // The check runs on the untrimmed text 300 ms after the last edit, so text made only
            // of spaces still enables the button; the click handler below trims that to empty and
            // shows the toast instead of sending.
            tv_next.isEnabled = !it.editable().isNullOrEmpty()
        }.bindActivity(this)
        tv_next.setOnClickListener {
            val content = et_content.text.toString().trim()
            if (content.isEmpty()) {
                Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show()
            } else {
                updateInfo(nick = content)
            }
        }
    }

    /**
     * Only non-empty arguments are sent, each under the server's key name; for example nick =
     * "Tom" with the rest null gives the form {id, nickName=Tom}, and the other fields are left
     * out of the request.
     */
    private fun updateInfo(avatar: String? = null, nick: String? = null, sex: String? = null, birthday: String? = null) {
        val map = mutableMapOf<String, String>()
        map["id"] = userId
        if (!avatar.isNullOrEmpty()) {
            map["avatar"] = avatar
        }
        if (!nick.isNullOrEmpty()) {
            map["nickName"] = nick
        }
        if (!birthday.isNullOrEmpty()) {
            map["birthday"] = birthday
        }
        if (!sex.isNullOrEmpty()) {
            map["gender"] = sex
        }
        setLoading()
        ApiUrls.apiService.post("user/updateInfo", map.toRequestBody()).applyFlowableSchedulers()
                .subscribe(UpdateInfoSubscriber(true, this, this, this))
    }

    class UpdateInfoSubscriber(
            private val handleError: Boolean, private val baseView: BaseView, mainView: BaseView,
            private val activity: EditNickActivity
    ) :
            RespSubscriber<JsonObject>(mainView) {
        override fun showToast(): Boolean {
            return handleError
        }

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show()
            // Closing only on success keeps the screen open with the typed text when the request
            // fails.
            activity.finish()
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }
    }
}
