package com.privevex.user.adapter

import com.contrarywind.adapter.WheelAdapter

/**
 * A wheel over a fixed list of items.
 */
class MoneyWheelAdapter<T>(private val list: List<T>) : WheelAdapter<T> {
    override fun getItemsCount() = list.size

    override fun getItem(index: Int): T = list[index]

    override fun indexOf(o: T) = list.indexOf(o)
}
