// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a list row that
// slides left to reveal a menu. The first child is the row's content (full width); the other
// children are menu views laid out to its right (e.g. a delete button). Add
// SwipeItemLayout.OnSwipeItemTouchListener to the RecyclerView to enable the swipe.
package cn.kt.baselib.widget

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

class SwipeItemLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** Total width of the menu views. */
    val menuWidth: Int
        get() {
            var w = 0
            for (i in 1 until childCount) {
                val c = getChildAt(i)
                if (c.visibility != View.GONE) w += c.measuredWidth
            }
            return w
        }

    val isOpen: Boolean get() = scrollX > 0

    fun open() = scrollTo(menuWidth, 0)

    fun close() = scrollTo(0, 0)

    /** Moves the content by [dx] pixels to the left (negative: right), kept within the menu. */
    fun dragBy(dx: Int) = scrollTo((scrollX + dx).coerceIn(0, menuWidth), 0)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0)
            return
        }
        val main = getChildAt(0)
        measureChildWithMargins(main, widthMeasureSpec, 0, heightMeasureSpec, 0)
        val width = resolveSize(main.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec)
        val height = resolveSize(main.measuredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        val childHeight = MeasureSpec.makeMeasureSpec(height - paddingTop - paddingBottom, MeasureSpec.EXACTLY)
        for (i in 1 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == View.GONE) continue
            val lp = c.layoutParams
            val ws = if (lp.width > 0) MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
            else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            c.measure(ws, childHeight)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) return
        val top = paddingTop
        val main = getChildAt(0)
        val mainRight = paddingLeft + main.measuredWidth
        main.layout(paddingLeft, top, mainRight, top + main.measuredHeight)
        var x = width
        for (i in 1 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == View.GONE) continue
            c.layout(x, top, x + c.measuredWidth, top + c.measuredHeight)
            x += c.measuredWidth
        }
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    /**
     * Lets the rows of a RecyclerView be swiped: a horizontal drag on a SwipeItemLayout row (the row
     * itself or its first child) slides it; releasing past half the menu opens it, else closes it.
     * Touching another row closes the open one.
     */
    class OnSwipeItemTouchListener(context: Context?) : RecyclerView.OnItemTouchListener {
        private val touchSlop = if (context != null) ViewConfiguration.get(context).scaledTouchSlop else 16
        private var target: SwipeItemLayout? = null
        private var open: SwipeItemLayout? = null
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var dragging = false
        private var swallow = false

        private fun rowAt(rv: RecyclerView, x: Float, y: Float): SwipeItemLayout? {
            val child = rv.findChildViewUnder(x, y) ?: return null
            if (child is SwipeItemLayout) return child
            if (child is ViewGroup && child.childCount > 0) return child.getChildAt(0) as? SwipeItemLayout
            return null
        }

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; lastX = e.x
                    dragging = false
                    swallow = false
                    target = rowAt(rv, e.x, e.y)
                    val o = open
                    if (o != null && o.isOpen && o !== target) {
                        // a touch elsewhere only closes the open row
                        o.close()
                        open = null
                        swallow = true
                        return true
                    }
                    if (o != null && o === target && o.isOpen) {
                        // a tap on the open row's content closes it; taps on its menu go through
                        val local = e.x - xInRecycler(rv, o)
                        if (local < o.width - o.menuWidth) {
                            o.close()
                            open = null
                            swallow = true
                            return true
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val t = target ?: return false
                    val dx = e.x - downX
                    val dy = e.y - downY
                    if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                        dragging = true
                        lastX = e.x
                        rv.parent?.requestDisallowInterceptTouchEvent(true)
                        open?.takeIf { it !== t }?.close()
                        return true
                    }
                }
            }
            return false
        }

        /** The row's left edge in the RecyclerView's coordinates. */
        private fun xInRecycler(rv: RecyclerView, row: View): Float {
            var x = 0f
            var v: View? = row
            while (v != null && v !== rv) {
                x += v.left - (if (v !== row) v.scrollX else 0)
                v = v.parent as? View
            }
            return x
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            if (swallow) return
            val t = target ?: return
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    t.dragBy((lastX - e.x).toInt())
                    lastX = e.x
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (t.scrollX > t.menuWidth / 2) {
                        t.open()
                        open = t
                    } else {
                        t.close()
                        if (open === t) open = null
                    }
                    dragging = false
                }
            }
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
}
