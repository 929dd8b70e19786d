/*
 * Declares a callback that is notified with an order id string.
 */
package com.privevex.user.ui.common.listener

interface DriverResponseListener {

    fun onDriverResponseOther(orderId: String)
}
