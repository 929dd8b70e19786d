// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a pull-to-refresh
// list. A SwipeRefreshLayout around a RecyclerView, a footer text ("load more" text such as
// "没有更多了") shown once the list is scrolled to its end, an optional empty view, and
// onLoadMore when the user scrolls to the last row (in a mode that allows it).
package cn.kt.baselib.view

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class SwipeRefreshRecyclerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Top: pull-down refresh only. Bottom: load-more only. Both: both. None: neither. */
    enum class Mode { Both, Top, Bottom, None }

    interface OnRefreshListener {
        fun onRefresh()
        fun onLoadMore()
    }

    val mSwipeRefreshLayout: SwipeRefreshLayout = SwipeRefreshLayout(context)
    val mRecyclerView: RecyclerView = RecyclerView(context)
    private val footer: TextView = TextView(context)
    private val emptyView: LinearLayout = LinearLayout(context)
    private val emptyText: TextView = TextView(context)
    private val emptyImage: ImageView = ImageView(context)

    private var listener: OnRefreshListener? = null
    private var mode: Mode = Mode.Both
    private var loadingMore = false
    private var emptyEnabled = false
    private var observed: RecyclerView.Adapter<*>? = null

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = contentChanged()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = contentChanged()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = contentChanged()
    }

    /** The footer text; also settable as `setLoadMoreText(..)`. Empty hides the footer. */
    @set:JvmName("assignLoadMoreText")
    var loadMoreText: String = ""
        set(value) {
            field = value
            footer.text = value
            updateFooter()
        }

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        mRecyclerView.id = View.generateViewId()
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        mSwipeRefreshLayout.id = View.generateViewId()
        mSwipeRefreshLayout.addView(mRecyclerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        column.addView(mSwipeRefreshLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        footer.gravity = Gravity.CENTER
        footer.setTextColor(0xFF999999.toInt())
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        val pad = dp(12)
        footer.setPadding(pad, pad, pad, pad)
        footer.visibility = View.GONE
        column.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        emptyView.orientation = LinearLayout.VERTICAL
        emptyView.gravity = Gravity.CENTER_HORIZONTAL
        emptyView.visibility = View.GONE
        emptyView.addView(emptyImage, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        emptyText.setTextColor(0xFF999999.toInt())
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        emptyText.gravity = Gravity.CENTER
        emptyView.addView(emptyText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addView(emptyView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        mSwipeRefreshLayout.setOnRefreshListener {
            if (mode == Mode.Top || mode == Mode.Both) {
                loadingMore = false
                listener?.onRefresh()
            } else {
                mSwipeRefreshLayout.isRefreshing = false
            }
        }
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateFooter()
                if (dy > 0 && isAtEnd()) requestLoadMore()
            }
        })
        applyMode()
    }

    fun setLoadMoreText(text: String?) {
        loadMoreText = text ?: ""
    }

    fun setLayoutManager(lm: RecyclerView.LayoutManager) {
        mRecyclerView.layoutManager = lm
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        observed?.unregisterAdapterDataObserver(dataObserver)
        observed = adapter
        adapter?.registerAdapterDataObserver(dataObserver)
        mRecyclerView.adapter = adapter
        contentChanged()
    }

    fun getAdapter(): RecyclerView.Adapter<*>? = mRecyclerView.adapter

    fun setOnRefreshListener(l: OnRefreshListener?) {
        listener = l
    }

    fun setMode(mode: Mode) {
        this.mode = mode
        applyMode()
    }

    fun getMode(): Mode = mode

    /** Shows or stops the refresh spinner; stopping also ends a pending load-more. */
    fun setRefreshing(refreshing: Boolean) {
        if (!refreshing) loadingMore = false
        if (refreshing && !(mode == Mode.Top || mode == Mode.Both)) return
        mSwipeRefreshLayout.isRefreshing = refreshing
    }

    fun isRefreshing(): Boolean = mSwipeRefreshLayout.isRefreshing

    /** Ends the load-more state so scrolling to the end asks again. */
    fun finishLoadMore() {
        loadingMore = false
        updateFooter()
    }

    /** Text (and image, when [imgRes] is not 0) shown while the list has no rows. */
    fun setEmptyView(text: String?, imgRes: Int = 0) {
        emptyEnabled = true
        emptyText.text = text ?: ""
        if (imgRes != 0) {
            emptyImage.setImageResource(imgRes)
            emptyImage.visibility = View.VISIBLE
        } else {
            emptyImage.visibility = View.GONE
        }
        contentChanged()
    }

    private fun applyMode() {
        mSwipeRefreshLayout.isEnabled = mode == Mode.Top || mode == Mode.Both
    }

    private fun canLoadMore() = mode == Mode.Bottom || mode == Mode.Both

    private fun requestLoadMore() {
        if (!canLoadMore() || loadingMore || mSwipeRefreshLayout.isRefreshing) return
        val count = mRecyclerView.adapter?.itemCount ?: 0
        if (count == 0) return
        loadingMore = true
        listener?.onLoadMore()
    }

    private fun isAtEnd(): Boolean {
        val count = mRecyclerView.adapter?.itemCount ?: 0
        if (count == 0) return true
        val lm = mRecyclerView.layoutManager
        if (lm is LinearLayoutManager) return lm.findLastVisibleItemPosition() >= count - 1
        return !mRecyclerView.canScrollVertically(1)
    }

    private fun contentChanged() {
        loadingMore = false
        val count = mRecyclerView.adapter?.itemCount ?: 0
        emptyView.visibility = if (emptyEnabled && count == 0) View.VISIBLE else View.GONE
        // after the new rows are laid out, the footer follows the scroll position
        post { updateFooter() }
        updateFooter()
    }

    private fun updateFooter() {
        footer.visibility = if (loadMoreText.isNotEmpty() && isAtEnd()) View.VISIBLE else View.GONE
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
