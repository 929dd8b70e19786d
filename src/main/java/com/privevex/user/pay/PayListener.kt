/*
 * Declares a single callback for reacting when a payment succeeds.
 */
package com.privevex.user.pay

public interface PayListener {
    fun onPaySuccess()
}
