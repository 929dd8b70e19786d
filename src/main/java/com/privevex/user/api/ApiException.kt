package com.privevex.user.api

/**
 * A failed request with the server's code and message.
 */
class ApiException(val code: Int, msg: String) : RuntimeException(msg)
