package com.privevex.user.ui.common.listener

/**
 * An order's state pushes from the socket (CApplication), by order id. Each screen overrides the
 * steps it shows.
 */
interface TripListener {
    /** 3: a driver took the order. */
    fun onDriverResponse(orderId: String) {}

    /** 4: the driver is on the way to the pickup. */
    fun onGoStartAddress(orderId: String) {}

    /** 5: the driver is at the pickup. */
    fun onArriveStartAddress(orderId: String) {}

    /** 6: the passenger is aboard. */
    fun passengerInCar(orderId: String) {}

    /** 7: the trip is under way. */
    fun startTrip(orderId: String) {}

    /** 8: the trip ended. */
    fun finishTrip(orderId: String) {}

    /** 9: the order is paid. */
    fun paySuccess(orderId: String) {}

    /** The order was cancelled: code 120/220/420 no driver, 19 the driver, else the user or platform. */
    fun orderCanceled(orderId: String, code: Int) {}

    /** The trip changed (e.g. its destination): fetch the order again. */
    fun changeTrip(orderId: String) {}

    /** An unpaid cancel fee was paid. */
    fun whenCancelPay(orderId: String) {}
}
