// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a RecyclerView
// holder that finds (and caches) child views by id, with a few setters.
package cn.kt.baselib.adapter.util

import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val views = SparseArray<View>()

    /** The child view with [id] (cached). The type is given (`getView<TextView>(id)`) or expected. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes id: Int): T {
        var v = views.get(id)
        if (v == null) {
            v = itemView.findViewById(id)
                ?: throw IllegalArgumentException("no view with id 0x${Integer.toHexString(id)} in this row")
            views.put(id, v)
        }
        return v as T
    }

    /** Another name for [getView]. */
    fun <T : View> bind(@IdRes id: Int): T = getView(id)

    fun setText(@IdRes id: Int, text: CharSequence?): ViewHolder {
        getView<TextView>(id).text = text ?: ""
        return this
    }

    fun setText(@IdRes id: Int, text: CharSequence?, type: TextView.BufferType): ViewHolder {
        getView<TextView>(id).setText(text ?: "", type)
        return this
    }

    fun setTextRes(@IdRes id: Int, resId: Int): ViewHolder {
        getView<TextView>(id).setText(resId)
        return this
    }

    /** Shows the image at [url] (a Fresco view loads it; a plain ImageView takes a local path or uri). */
    fun setImage(@IdRes id: Int, url: String?): ViewHolder {
        when (val v = getView<View>(id)) {
            is SimpleDraweeView -> v.setImageURI(url)
            is ImageView -> if (url.isNullOrEmpty()) v.setImageDrawable(null) else v.setImageURI(android.net.Uri.parse(url))
        }
        return this
    }

    fun setImageResource(@IdRes id: Int, resId: Int): ViewHolder {
        getView<ImageView>(id).setImageResource(resId)
        return this
    }

    fun setOnClickListener(@IdRes id: Int, l: View.OnClickListener?): ViewHolder {
        getView<View>(id).setOnClickListener(l)
        return this
    }

    fun setVisible(@IdRes id: Int, visible: Boolean): ViewHolder {
        getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }
}
