/*
 * Carries a WeChat login's openId and profile between screens as a Parcelable, written and read
 * field by field in one fixed order.
 */
package com.privevex.user.models

import android.os.Parcel
import android.os.Parcelable

/**
 * The WeChat account a login came from, handed to the phone binding.
 */
class WeChatInfo(val openId: String) : Parcelable {
    var nick: String? = ""
    var head: String? = ""
    var gender: String? = ""

    /**
     * The order openId, nick, head, gender must match createFromParcel exactly. A new field needs
     * both sides.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(openId)
        dest.writeString(nick)
        dest.writeString(head)
        dest.writeString(gender)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<WeChatInfo> {
        /**
         * A null openId in the parcel becomes "" because the constructor takes a non-null String.
         */
        override fun createFromParcel(source: Parcel) = WeChatInfo(source.readString() ?: "").apply {
            nick = source.readString()
            head = source.readString()
            gender = source.readString()
        }

        override fun newArray(size: Int) = arrayOfNulls<WeChatInfo>(size)
    }
}
