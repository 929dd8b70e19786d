/*
 * Holds a notice or message entry; equals, hashCode and copy compare or carry only id.
 */
package com.privevex.user.models

data class NoticeMsg(
    val id: String? = ""
) {
    val title: String? = ""
    var messageIsRead: Int? = 0
    var noticeIsRead: Int? = 0
    val createTime: String? = ""
    val coverPlan: String? = ""
    val content: String? = ""
    val isMessage: Int? = 0
}
