// Stand-in for the base library (cn.kt.baselib), written from the app's callers: the list adapter
// with header and footer views. Positions given to onBind and to the item-click listener are data
// indexes (headers excluded).
package cn.kt.baselib.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.adapter.util.ViewHolder

abstract class HFRecyclerAdapter<T>(mData: ArrayList<T>, @LayoutRes layoutId: Int) :
    BaseRecyclerAdapter<T>(mData, layoutId) {

    private companion object {
        const val TYPE_HEADER = 0x40000000
        const val TYPE_FOOTER = 0x50000000
    }

    private val headers = ArrayList<View>()
    private val footers = ArrayList<View>()

    fun addHeader(v: View) {
        if (v !in headers) {
            headers.add(v)
            notifyDataSetChanged()
        }
    }

    fun removeHeader(v: View) {
        if (headers.remove(v)) notifyDataSetChanged()
    }

    fun addFooter(v: View) {
        if (v !in footers) {
            footers.add(v)
            notifyDataSetChanged()
        }
    }

    fun removeFooter(v: View) {
        if (footers.remove(v)) notifyDataSetChanged()
    }

    fun getHeaderCount(): Int = headers.size
    fun getFooterCount(): Int = footers.size

    override fun headerCount(): Int = headers.size

    /** View type of a data row; subclasses may vary it (values below 0x40000000). */
    open fun getDataViewType(position: Int): Int = 0

    override fun getItemCount(): Int = headers.size + mData.size + footers.size

    override fun getItemViewType(position: Int): Int = when {
        position < headers.size -> TYPE_HEADER + position
        position >= headers.size + mData.size -> TYPE_FOOTER + (position - headers.size - mData.size)
        else -> getDataViewType(position - headers.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val extra = when {
            viewType >= TYPE_FOOTER -> footers.getOrNull(viewType - TYPE_FOOTER)
            viewType >= TYPE_HEADER -> headers.getOrNull(viewType - TYPE_HEADER)
            else -> null
        } ?: return super.onCreateViewHolder(parent, viewType)
        (extra.parent as? ViewGroup)?.removeView(extra)
        if (extra.layoutParams == null) {
            extra.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return ViewHolder(extra).apply { setIsRecyclable(false) }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < headers.size || position >= headers.size + mData.size) return
        bindData(holder, position)
    }
}
