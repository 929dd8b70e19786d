/*
 * A bottom filter sheet with one radio button per finance_types entry and two date labels set
 * through the platform DatePickerDialog. Reset checks the first type and puts "不限" on both dates.
 * Confirm dismisses, then reports the checked button's index and the two label texts.
 */
package com.privevex.user.ui.user.dialogs

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.privevex.user.ui.common.dialog.BottomDialog
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_filter.*
import java.util.Calendar

/**
 * The account statement filter: a type (index into finance_types) and a date range. Confirm calls
 * back (type index, "start,end"), each date "yyyy-MM-dd" or "不限".
 */
class FilterDialog : BottomDialog<String>(R.layout.dialog_filter) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (name in resources.getStringArray(R.array.finance_types)) {
            // generateViewId gives each button a distinct id, which check and checkedRadioButtonId
            // rely on.
            rg_type.addView(RadioButton(context).apply { id = View.generateViewId(); text = name })
        }
        tv_start.setOnClickListener { pickDate(tv_start) }
        tv_end.setOnClickListener { pickDate(tv_end) }
        tv_reset.setOnClickListener { reset() }
        tv_sure.setOnClickListener {
            val type = rg_type.indexOfChild(rg_type.findViewById(rg_type.checkedRadioButtonId))
            dismissDialog()
            callback?.invoke(type, "${tv_start.text},${tv_end.text}")
        }
        // reset runs only after the buttons are added, because it checks the first child.
        reset()
    }

    private fun reset() {
        rg_type.check(rg_type.getChildAt(0).id)
        tv_start.text = "不限"
        tv_end.text = "不限"
    }

    private fun pickDate(tv: TextView) {
        val c = Calendar.getInstance()
        // The picker's month is zero-based, hence m + 1: m = 2 and d = 5 give "-03-05" after the
        // year. The picker opens on today.
        DatePickerDialog(requireContext(), { _, y, m, d -> tv.text = "%04d-%02d-%02d".format(y, m + 1, d) },
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }
}
