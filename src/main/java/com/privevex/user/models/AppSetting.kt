package com.privevex.user.models

/**
 * One of the app settings the server holds (more/queryAppSet), e.g. keyStr "lawH5" with the page path.
 */
class AppSetting {
    val keyStr: String? = ""
    val valueStr: String? = ""
}
