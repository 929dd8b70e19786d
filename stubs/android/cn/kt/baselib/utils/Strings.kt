// Stand-in for the base library (cn.kt.baselib), written from the app's callers: string helpers:
// MD5 (the password encoding the app sends), masking for display, phone number checks.
@file:JvmName("StringsKt")
package cn.kt.baselib.utils

import java.security.MessageDigest

private val MOBILE = Regex("^1\\d{10}$")

/** Lowercase hex MD5 of the UTF-8 bytes. */
fun String.md5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        val v = b.toInt() and 0xff
        if (v < 0x10) sb.append('0')
        sb.append(Integer.toHexString(v))
    }
    return sb.toString()
}

/** The password encoding sent to the server: the same as [md5]. */
fun String.encrypt(): String = md5()

/** A phone number with its middle digits hidden: 138****1234. */
fun String?.hidePhone(): String {
    val s = this?.trim() ?: return ""
    return when {
        s.length >= 11 -> s.substring(0, 3) + "****" + s.substring(s.length - 4)
        s.length > 7 -> s.substring(0, 3) + "*".repeat(s.length - 7) + s.substring(s.length - 4)
        s.length > 3 -> s.substring(0, 3) + "*".repeat(s.length - 3)
        else -> s
    }
}

/** A name with all but its first character hidden: 张*, 欧阳** . */
fun String.maskName(): String {
    val s = trim()
    if (s.length <= 1) return s
    return s.substring(0, 1) + "*".repeat(s.length - 1)
}

/** An ID number with its middle hidden, keeping the first 3 and last 4: 110***********1234. */
fun String.maskIdCard(): String {
    val s = trim()
    if (s.length <= 7) return s
    return s.substring(0, 3) + "*".repeat(s.length - 7) + s.substring(s.length - 4)
}

/** A phone number as typed or read from contacts, cleaned: no spaces or '-', no leading +86/86. */
fun formatPhone(s: String?): String {
    var p = (s ?: "").replace(Regex("[\\s\\-()]"), "")
    if (p.startsWith("+86")) p = p.substring(3)
    else if (p.startsWith("0086")) p = p.substring(4)
    else if (p.startsWith("86") && p.length == 13) p = p.substring(2)
    return p
}

/** Whether [s] is a mainland mobile number (11 digits starting with 1). */
fun isPhoneNumber(s: String?): Boolean = s != null && MOBILE.matches(s.trim())

/** Whether [s] is a mainland mobile number (11 digits starting with 1). */
fun isValidPhone(s: String?): Boolean = isPhoneNumber(s)
