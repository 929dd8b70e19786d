/*
 * Returns the user id saved in the default MMKV store, read fresh on each call. A missing key
 * gives the empty default.
 */
package com.privevex.user.ui.user

import com.tencent.mmkv.MMKV

object UserIdProvider : () -> String? {
    override fun invoke(): String? {
        return userId
    }

    private val userId: String?
        get() {
            return MMKV.defaultMMKV().decodeString("userId", "")
        }
}
