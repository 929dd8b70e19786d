// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a fragment whose
// view is a SwipeRefreshRecyclerLayout. Subclasses give the adapter (createAdapter / setAdapter /
// getRecyclerAdapter), the mode, and load pages in pullDownRefresh (= refresh) and loadMore. The
// refresh spinner and the load-more state end when a request finishes (onRequestFinish).
package cn.kt.baselib.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout

abstract class RecyclerFragment : BaseFragment() {
    private var layout: SwipeRefreshRecyclerLayout? = null

    /** The list layout filling the fragment (made on first use, so it exists before the view too). */
    val recyclerLayout: SwipeRefreshRecyclerLayout
        get() = layout ?: SwipeRefreshRecyclerLayout(requireContext()).also { layout = it }

    /** The footer ("load more") view; also callable as `getLoadMoreView()`. */
    @get:JvmName("loadMoreViewProperty")
    val loadMoreView: SwipeRefreshRecyclerLayout
        get() = recyclerLayout

    fun getLoadMoreView(): SwipeRefreshRecyclerLayout = recyclerLayout

    /** Adapter hooks: the first non-null of createAdapter, setAdapter, getRecyclerAdapter is used. */
    open fun createAdapter(): RecyclerView.Adapter<*>? = null
    open fun setAdapter(): RecyclerView.Adapter<*>? = null
    open fun getRecyclerAdapter(): RecyclerView.Adapter<*>? = null

    open fun getMode(): SwipeRefreshRecyclerLayout.Mode = SwipeRefreshRecyclerLayout.Mode.Both

    open fun getLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(requireContext())

    /** Pull-down refresh: clears the footer text, then calls [refresh]. */
    open fun pullDownRefresh() {
        layout?.loadMoreText = ""
        refresh()
    }

    /** Reload from the first page; [pullDownRefresh] calls it. */
    open fun refresh() {}

    /** Next page; called when the list is scrolled to its end. */
    open fun loadMore() {}

    /** First load; the default [onFirstVisibleToUser] calls it. */
    open fun setupAndLoad() {}

    override fun onFirstVisibleToUser() {
        setupAndLoad()
    }

    /** A text and image shown while the list is empty. */
    fun setEmptyView(text: String, imgRes: Int = 0) = recyclerLayout.setEmptyView(text, imgRes)

    fun setLoadMoreText(text: String) = recyclerLayout.setLoadMoreText(text)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // a layout made before the view (or kept from an earlier view) is reused with its settings
        val l = layout?.takeIf { it.parent == null } ?: SwipeRefreshRecyclerLayout(inflater.context).also { fresh ->
            layout?.let { fresh.loadMoreText = it.loadMoreText }
            layout = fresh
        }
        l.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        l.setLayoutManager(getLayoutManager())
        l.setMode(getMode())
        l.setOnRefreshListener(object : SwipeRefreshRecyclerLayout.OnRefreshListener {
            override fun onRefresh() = pullDownRefresh()
            override fun onLoadMore() = loadMore()
        })
        l.setAdapter(createAdapter() ?: setAdapter() ?: getRecyclerAdapter())
        return l
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        layout?.setRefreshing(false)
    }

    override fun onDestroyView() {
        layout?.setAdapter(null)
        super.onDestroyView()
    }
}
