package com.privevex.user.behavior

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * The bottom sheet behaviour of the trip panels (app:layout_behavior in their layouts), with the
 * two moves the panels make: state 3 expanded, 4 collapsed.
 */
class SheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    abstract class SheetCallback : BottomSheetCallback()

    fun expand() {
        state = STATE_EXPANDED
    }

    fun collapsed() {
        state = STATE_COLLAPSED
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): SheetBehavior<V> =
            (view.layoutParams as CoordinatorLayout.LayoutParams).behavior as SheetBehavior<V>
    }
}
