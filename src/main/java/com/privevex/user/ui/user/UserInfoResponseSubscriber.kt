/*
 * Applies a profile edit after the server accepts it. Each of the four submitted fields that is
 * non-empty is written into the activity's cached user info and shown in its matching view. Null
 * or empty fields leave both the cache and the view untouched.
 */
package com.privevex.user.ui.user

import android.widget.TextView
import cn.kt.baselib.view.BaseView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.privevex.user.R
import com.privevex.user.net.RespSubscriber

class UserInfoResponseSubscriber(
        private val shouldHandle: Boolean,
        private val hostView: BaseView,
        view: BaseView,
        private val activity: EditUserInfoActivity,
        private val avatar: String?,
        private val nickName: String?,
        private val birthday: String?,
        private val gender: String?
) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {

        activity.setLoading(true)

        // Each field is checked on its own. For example, with avatar null and nickName set, only
        // the nickname cache and text change.
        if (!avatar.isNullOrEmpty()) {
            activity.userInfo?.avatar = avatar
            activity.findViewById<SimpleDraweeView>(R.id.headView).setImageURI(avatar)
        }

        if (!nickName.isNullOrEmpty()) {
            activity.userInfo?.nickName = nickName
            // The view is still updated when userInfo is null, because only the cache write is
            // null-safe.
            activity.findViewById<TextView>(R.id.et_nick).text = nickName
        }

        if (!birthday.isNullOrEmpty()) {
            activity.userInfo?.birthday = birthday
            activity.findViewById<TextView>(R.id.tv_birthday1).text = birthday
        }

        if (!gender.isNullOrEmpty()) {
            activity.userInfo?.gender = gender
            activity.findViewById<TextView>(R.id.tv_sex1).text = gender
        }
    }

    /**
     * The constructor flag decides whether the base subscriber shows its toast.
     */
    override fun showToast(): Boolean {
        return shouldHandle
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
