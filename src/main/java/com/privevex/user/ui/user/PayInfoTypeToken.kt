/*
 * Holds the PayInfo? type at runtime so Gson can parse responses into PayInfo despite generic
 * erasure.
 */
package com.privevex.user.ui.user

import com.google.gson.reflect.TypeToken
import com.privevex.user.models.PayInfo

class PayInfoTypeToken : TypeToken<PayInfo?>()
