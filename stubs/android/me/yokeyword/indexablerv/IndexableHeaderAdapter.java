// Stand-in for IndexableRecyclerView's IndexableHeaderAdapter (me.yokeyword.indexablerv is not
// served here): rows listed above the main list, under their own title row when indexTitle is set.
package me.yokeyword.indexablerv;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public abstract class IndexableHeaderAdapter<T> {
    public interface OnItemHeaderClickListener<T> {
        void onItemClick(View v, int currentPosition, T entity);
    }

    final String index;
    final String indexTitle;
    final List<T> datas;
    OnItemHeaderClickListener<T> headerClickListener;
    Runnable onChanged;

    /** The items are copied. */
    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        this.index = index;
        this.indexTitle = indexTitle;
        this.datas = new ArrayList<>(datas);
    }

    /** The view type of this adapter's rows; adapters that share a type share row views. */
    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setOnItemHeaderClickListener(OnItemHeaderClickListener<T> listener) {
        headerClickListener = listener;
    }

    public void addData(T data) {
        datas.add(data);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (onChanged != null) onChanged.run();
    }
}
