package com.privevex.user.ui.user

import com.tencent.mmkv.MMKV

/**
 * 获取用户id
 */
internal object UserIdProvider : () -> String {

    override fun invoke(): String {
        return getUserId()
    }

    private fun getUserId(): String {
        // Falls back to an empty string when no "userId" is stored.
        return MMKV.defaultMMKV().decodeString("userId", "")
    }
}
