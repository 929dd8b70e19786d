/*
 * Shows the current user's bound WeChat profile, with the head image and nickname read from MMKV,
 * and lets the user unbind it. The right-hand title text opens a confirmation dialog. Confirming
 * calls cancelBound, which posts empty openId and unionId values for the stored userId. The nested
 * UnbindSubscriber handles the response: it clears the locally stored wx_openId, returns RESULT_OK
 * to the caller and closes the screen.
 */
package com.privevex.user.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.showProgressDialog
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.view.BaseView
import com.google.gson.JsonObject
import com.privevex.user.dialog.ConfirmDialog
import com.privevex.user.api.ApiUrls
import com.privevex.user.net.RespSubscriber
import com.tencent.mmkv.MMKV
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.activity_bound_we_chat_info.*
import org.jetbrains.anko.support.v4.withArguments

class BoundWeChatInfoActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bound_we_chat_info)
        title = "微信绑定"

        tv_right.text = "解绑"
        tv_right.setOnClickListener { showCancelBoundDialog() }

        // Both values are taken from MMKV as they are, so this screen shows whatever profile data
        // was saved there earlier.
        val userHead = MMKV.defaultMMKV().decodeString("userHead")
        val userNick = MMKV.defaultMMKV().decodeString("userNick")
        headView.setImageURI(userHead)
        tv_name.text = userNick
    }


    private fun showCancelBoundDialog() {
        val dialog = ConfirmDialog()
        dialog.withArguments(
            "msg" to "要解除微信的绑定么？解绑后不能再使用微信快捷登录！",
            "right" to "解除",
            "title" to "解除绑定"
        )
        // Only a callback type of 1 starts the unbind request; any other type just lets the dialog
        // close.
        dialog.setCallback { type, _ ->
            if (type == 1) {
                cancelBound()
            }
        }
        dialog.showDialog(supportFragmentManager, "cd")
    }

    // Clears the bound WeChat openId/unionId of the current user on the server
    private fun cancelBound() {
        // The progress dialog cannot be cancelled, so the user cannot act again while the request
        // is pending.
        showProgressDialog(cancelable = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        ApiUrls.instance.apiService
            .post("user/updateBindOpenId", mapOf("openId" to "", "unionId" to "", "userId" to userId))
            .applySchedulers()
            .subscribe(UnbindSubscriber(true, this, this, this))

    }

    /**
     * The handleError flag passed in becomes the return value of showToast; cancelBound passes
     * true. The activity reference is what onSuccess uses to show its toast, set the result and
     * finish.
     */
    class UnbindSubscriber(var handleError: Boolean, view: BaseView, v: BaseView, var activity: BoundWeChatInfoActivity) :
        RespSubscriber<JsonObject>(v) {

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
        }

        override fun showToast(): Boolean {
            return handleError
        }

        override fun onSuccess(resp: JsonObject?, msg: String?) {
            Toast.makeText(activity, "解绑成功", Toast.LENGTH_SHORT).show()
            // Removing the stored wx_openId keeps local state in step with the server-side unbind
            // before the caller gets RESULT_OK.
            MMKV.defaultMMKV().removeValueForKey("wx_openId")
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }


    }

}
