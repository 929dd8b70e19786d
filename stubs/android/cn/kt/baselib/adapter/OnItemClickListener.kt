// Stand-in for the base library (cn.kt.baselib): the adapters' item-click listener.
package cn.kt.baselib.adapter

import android.view.View

fun interface OnItemClickListener {
    /** [view] is the tapped view (the row, or a child the adapter wires); [position] the data index. */
    fun onItemClick(view: View?, position: Int)
}
