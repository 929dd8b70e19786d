package com.privevex.user.models

/**
 * The server's answer: code 0 for success, msg, and the data.
 */
class Resp<T>(val code: Int, val msg: String?, val data: T?)
