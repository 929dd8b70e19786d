package com.privevex.user.models

/**
 * What the Alipay SDK answers: resultStatus "9000" paid, "8000" pending, "6001" cancelled.
 */
class PayResult(map: Map<String, String>) {
    val resultStatus: String? = map["resultStatus"]
    val result: String? = map["result"]
    val memo: String? = map["memo"]
}
