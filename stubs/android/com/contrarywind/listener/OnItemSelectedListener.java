// Stand-in for Android-PickerView's wheel listener (com.contrarywind wheelview is not served here).
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
