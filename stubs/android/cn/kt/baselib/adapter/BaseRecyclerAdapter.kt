// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a RecyclerView
// adapter over a list, one row layout per item, bound through onBind(holder, position, data). A tap
// on a row fires the item-click listener with the data position.
package cn.kt.baselib.adapter

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.AppContext
import cn.kt.baselib.view.SwipeRefreshRecyclerLayout
import java.lang.ref.WeakReference

abstract class BaseRecyclerAdapter<T>(
    val mData: ArrayList<T>,
    @LayoutRes private val layoutId: Int
) : RecyclerView.Adapter<ViewHolder>() {

    private var ctx: Context? = null
    private var recycler: WeakReference<RecyclerView>? = null

    /** The list's context (known once attached). Also callable as `getContext()`. */
    @get:JvmName("contextProperty")
    val context: Context
        get() = ctx ?: recycler?.get()?.context ?: AppContext.context
            ?: throw IllegalStateException("adapter not attached yet")

    fun getContext(): Context = context

    /** The item-click slot; rows fire it on tap, subclasses fire it from their own views. */
    var listener: OnItemClickListener? = null

    /** The same slot, read under another name. */
    val itemClickListener: OnItemClickListener?
        get() = listener

    fun setOnItemClickListener(l: OnItemClickListener?) {
        listener = l
    }

    fun setItemListener(l: OnItemClickListener?) {
        listener = l
    }

    fun setOnItemClick(l: OnItemClickListener?) {
        listener = l
    }

    abstract fun onBind(holder: ViewHolder, position: Int, data: T)

    /** Number of rows before the data rows (headers). */
    open fun headerCount(): Int = 0

    override fun getItemCount(): Int = mData.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ctx = recyclerView.context
        recycler = WeakReference(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        ctx = parent.context
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindData(holder, position)
    }

    /** Binds the data row at adapter [adapterPosition] (data index = adapter position - headers). */
    protected fun bindData(holder: ViewHolder, adapterPosition: Int) {
        val index = adapterPosition - headerCount()
        if (index < 0 || index >= mData.size) return
        holder.itemView.setOnClickListener { v ->
            val p = holder.adapterPosition
            val i = (if (p == RecyclerView.NO_POSITION) adapterPosition else p) - headerCount()
            if (i >= 0 && i < mData.size) listener?.onItemClick(v, i)
        }
        onBind(holder, index, mData[index])
    }

    /** Redraws the list and ends the load-more state of the enclosing list layout. */
    fun finishLoadMore() {
        notifyDataSetChanged()
        var p = recycler?.get()?.parent
        while (p != null && p !is SwipeRefreshRecyclerLayout) p = p.parent
        (p as? SwipeRefreshRecyclerLayout)?.finishLoadMore()
    }

    /** Redraws the list (notifyDataSetChanged). */
    fun g() = notifyDataSetChanged()
}
