package com.privevex.user.models

/** The home screen's banner (home/bannerAdsList): urlType 1 a page under the base url, 2 a full url, 3 buy credit, 4 invite. */
class Banner {
    val title: String? = ""
    val urlType: Int = 0
    val urlHtml: String? = ""
}
