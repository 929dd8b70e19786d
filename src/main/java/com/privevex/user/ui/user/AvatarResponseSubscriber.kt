/*
 * Handles the server reply to an avatar change. On success, it copies the string held in the
 * shared reference into the activity's cached user info and shows it in the head image view.
 */
package com.privevex.user.ui.user

import cn.kt.baselib.view.BaseView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.privevex.user.R
import com.privevex.user.net.RespSubscriber
import kotlin.jvm.internal.Ref

class AvatarResponseSubscriber(
        private val shouldHandle: Boolean,
        private val hostView: BaseView,
        view: BaseView,
        private val activity: EditUserInfoActivity,
        private val avatarRef: Ref.ObjectRef<String>
) : RespSubscriber<JsonObject>(view) {

    override fun onSuccess(resp: JsonObject?, msg: String?) {

        activity.setLoading(true)

        // The reference is read when the callback runs, so this stores whatever the caller last
        // put into it. If userInfo is null, only this cache write is skipped.
        activity.userInfo?.avatar = avatarRef.element

        activity.findViewById<SimpleDraweeView>(R.id.headView).setImageURI(avatarRef.element)
    }

    override fun showToast(): Boolean {
        return shouldHandle
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
