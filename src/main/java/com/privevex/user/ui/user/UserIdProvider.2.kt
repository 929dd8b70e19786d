package com.privevex.user.ui.user

import com.tencent.mmkv.MMKV

internal object UserIdProvider : kotlin.jvm.functions.Function0<String?> {
    override fun invoke(): String? {
        return getUserId()
    }

    private fun getUserId(): String? {
        // Yields null when no "userId" is stored in the default MMKV instance.
        return MMKV.defaultMMKV().decodeString("userId")
    }
}
