// Stand-in for Android-PickerView's WheelView (com.contrarywind wheelview is not served here): shows
// the current item; a tap on its upper half picks the previous item, on its lower half the next
// (wrapping round when cyclic), and tells the listener. setCurrentItem does not tell it.
package com.contrarywind.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;
import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * Steps one item per tap, the upper half back and the lower half forward. The library's WheelView
 * is a drawn View that the user drags and flings.
 */
public class WheelView extends TextView {
    private WheelAdapter<?> adapter;
    private int currentItem;
    private boolean cyclic = true;
    private OnItemSelectedListener listener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public WheelAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(0);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int n = adapter == null ? 0 : adapter.getItemsCount();
        currentItem = n == 0 ? 0 : Math.max(0, Math.min(n - 1, index));
        Object item = n == 0 ? null : adapter.getItem(currentItem);
        setText(item == null ? "" : item.toString());
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            step(event.getY() < getHeight() / 2f ? -1 : 1);
            performClick();
        }
        return true;
    }

    private void step(int delta) {
        int n = adapter == null ? 0 : adapter.getItemsCount();
        if (n == 0) return;
        int next = currentItem + delta;
        if (cyclic) next = (next + n) % n;
        if (next < 0 || next >= n || next == currentItem) return;
        setCurrentItem(next);
        if (listener != null) listener.onItemSelected(next);
    }
}
