/*
 * Reads the saved userId from default MMKV storage; calling the object does the same.
 */
package com.privevex.user.ui.user

import com.tencent.mmkv.MMKV

/**
 * 使用 MMKV 直接读取 userId
 */
internal object UserIdReader : () -> String? {
    override fun invoke(): String? = getUserId()

    fun getUserId(): String? {
        // Null when nothing is stored under this key.
        return MMKV.defaultMMKV().decodeString("userId")
    }
}
