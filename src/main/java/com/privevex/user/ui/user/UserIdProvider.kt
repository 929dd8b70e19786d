package com.privevex.user.ui.user

import com.tencent.mmkv.MMKV

object UserIdProvider : () -> String? {
    override fun invoke(): String? {
        return this.userId
    }

    /**
     * Read from MMKV on every call. A missing key yields an empty string.
     */
    private val userId: String?
        get() {
            val mmkv = MMKV.defaultMMKV()
            return mmkv.decodeString("userId", "")
        }
}
