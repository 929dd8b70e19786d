/*
 * Holds a user profile; only id takes part in equals, hashCode, toString and copy.
 */
package com.privevex.user.models

data class User(
    val id: String? = "",
) {
    val companyId: String? = ""
    /**
     * Mutable, like gender, birthday and avatar, so edits can change this same instance.
     */
    var nickName: String? = ""
    val areaNo: String? = ""
    val phone: String? = ""
    var gender: String? = ""
    var birthday: String? = ""
    val openId: String? = ""
    val easemobId: String? = ""
    val easemobPwd: String? = ""
    val realName: String? = ""
    var avatar: String? = ""
    val idCard: String? = ""
    val showId: String? = ""
    val isLock: String? = ""
    val openSecretPhone: Int? = 1
}
