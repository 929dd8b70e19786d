/*
 * Turns an order into its id as text, falling back to an empty string when the id is null.
 */
package com.privevex.user.ui.user

import com.privevex.user.models.Order

internal object OrderIdSelector : (Order) -> CharSequence {
    override fun invoke(order: Order): CharSequence {
        return toIdText(order)
    }

    private fun toIdText(order: Order): CharSequence {
        return order.id ?:""
    }
}
