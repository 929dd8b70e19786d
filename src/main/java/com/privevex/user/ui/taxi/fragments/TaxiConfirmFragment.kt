package com.privevex.user.ui.taxi.fragments

import com.privevex.user.ui.express_car.fragments.ECConfirmFragment

/** Confirm a taxi call: the express confirm panel on the tc paths (a booking names its taxi by plate in the address panel). */
class TaxiConfirmFragment : ECConfirmFragment() {
    override val mode = "tc"
}
