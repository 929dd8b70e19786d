// Stand-in for IndexableRecyclerView's IndexableLayout (me.yokeyword.indexablerv is not served
// here): a FrameLayout holding a RecyclerView that lists the header adapters' rows (the last added
// first), then the main adapter's items sorted by the pinyin of their index field and grouped under
// title rows of its first letter ("#" for the rest). There is no side index bar, so no overlay or
// sticky title either.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.icu.text.Transliterator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"unchecked", "rawtypes"})
public class IndexableLayout extends FrameLayout {
    private static final int TITLE = Integer.MAX_VALUE, CONTENT = Integer.MAX_VALUE - 1;
    private static Transliterator toPinyin;
    private final RecyclerView recyclerView;
    private final List<IndexableHeaderAdapter> headers = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private IndexableAdapter adapter;

    private static final class Row {
        final int type;
        final IndexableHeaderAdapter header;
        final Object item;
        final String title;
        final int originalPosition;

        Row(int type, IndexableHeaderAdapter header, Object item, String title, int originalPosition) {
            this.type = type;
            this.header = header;
            this.item = item;
            this.title = title;
            this.originalPosition = originalPosition;
        }
    }

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recyclerView.setAdapter(new Rows());
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** The letter bubble of the index bar; there is no index bar here. */
    public void setOverlayStyle_MaterialDesign(int color) {
    }

    /** A title row pinned while its group scrolls; not offered here. */
    public void setStickyEnable(boolean sticky) {
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        this.adapter = adapter;
        adapter.onChanged = this::rebuild;
        rebuild();
    }

    public <T> void addHeaderAdapter(IndexableHeaderAdapter<T> header) {
        headers.add(0, header);
        header.onChanged = this::rebuild;
        rebuild();
    }

    private void rebuild() {
        rows.clear();
        for (IndexableHeaderAdapter h : headers) {
            if (h.indexTitle != null && adapter != null) rows.add(new Row(TITLE, null, null, h.indexTitle, -1));
            for (Object item : h.datas) rows.add(new Row(h.getItemViewType(), h, item, null, -1));
        }
        if (adapter != null) {
            List<Object[]> sorted = new ArrayList<>();  // {pinyin, original position}
            for (int i = 0; i < adapter.datas.size(); i++) {
                IndexableEntity e = (IndexableEntity) adapter.datas.get(i);
                String pinyin = pinyin(e.getFieldIndexBy());
                e.setFieldPinyinIndexBy(pinyin);
                sorted.add(new Object[]{pinyin, i});
            }
            Collections.sort(sorted, (a, b) -> {
                int c = Boolean.compare(letter((String) a[0]).equals("#"), letter((String) b[0]).equals("#"));
                return c != 0 ? c : ((String) a[0]).compareTo((String) b[0]);
            });
            String group = null;
            for (Object[] s : sorted) {
                String letter = letter((String) s[0]);
                if (!letter.equals(group)) rows.add(new Row(TITLE, null, null, group = letter, -1));
                int pos = (Integer) s[1];
                rows.add(new Row(CONTENT, null, adapter.datas.get(pos), null, pos));
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private static String letter(String pinyin) {
        char c = pinyin.isEmpty() ? '#' : pinyin.charAt(0);
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** Upper-case pinyin of Chinese text (other letters kept). */
    private static synchronized String pinyin(String text) {
        if (text == null) return "";
        try {
            if (toPinyin == null) toPinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            return toPinyin.transliterate(text).toUpperCase(Locale.ROOT);
        } catch (RuntimeException | LinkageError e) {
            return text.toUpperCase(Locale.ROOT);
        }
    }

    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TITLE) return adapter.onCreateTitleViewHolder(parent);
            if (viewType == CONTENT) return adapter.onCreateContentViewHolder(parent);
            for (IndexableHeaderAdapter h : headers) if (h.getItemViewType() == viewType) return h.onCreateContentViewHolder(parent);
            throw new IllegalStateException("no adapter for view type " + viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            holder.itemView.setOnClickListener(null);
            if (row.type == TITLE) {
                adapter.onBindTitleViewHolder(holder, row.title);
            } else if (row.header == null) {
                adapter.onBindContentViewHolder(holder, (IndexableEntity) row.item);
                holder.itemView.setOnClickListener(v -> {
                    if (adapter.contentClickListener != null)
                        adapter.contentClickListener.onItemClick(v, row.originalPosition, holder.getAdapterPosition(), (IndexableEntity) row.item);
                });
            } else {
                row.header.onBindContentViewHolder(holder, row.item);
                holder.itemView.setOnClickListener(v -> {
                    if (row.header.headerClickListener != null)
                        row.header.headerClickListener.onItemClick(v, holder.getAdapterPosition(), row.item);
                });
            }
        }
    }
}
