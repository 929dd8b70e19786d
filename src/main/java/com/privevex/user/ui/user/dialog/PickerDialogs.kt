/*
 * Two bottom-sheet pickers that report the user's choice through the callback inherited from
 * BottomDialog and then dismiss. The time picker drives four number pickers (start hour, start
 * minute, end hour, end minute) and joins their values back into one string. The distance picker
 * builds one clickable row for each entry of a string array.
 */
package com.privevex.user.ui.user.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.privevex.user.ui.common.dialog.BottomDialog
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_distance_picker.*
import kotlinx.android.synthetic.main.dialog_time_picker.*
import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.matchParent

/** Picks a daily time window from the arguments "start" and "end" ("HH:mm"); the callback gets (1, "start,end"). */
class TimePickerDialog : BottomDialog<String>(R.layout.dialog_time_picker) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
        val pickers = listOf(np_start_hour, np_start_minute, np_end_hour, np_end_minute)
        // Joining start and end with ':' before splitting gives four parts in picker order, so
        // "08:30" and "18:00" give [08, 30, 18, 00]. A missing argument becomes the text "null",
        // which fails toIntOrNull and leaves that picker at 0.
        val given = "${arguments?.getString("start")}:${arguments?.getString("end")}".split(":")
        pickers.forEachIndexed { i, picker ->
            picker.minValue = 0
            // Even indexes are hours (0–23) and odd indexes are minutes (0–59).
            picker.maxValue = if (i % 2 == 0) 23 else 59
            picker.setFormatter { "%02d".format(it) }
            picker.value = given.getOrNull(i)?.toIntOrNull() ?: 0
        }
        tv_sure.setOnClickListener {
            val times = pickers.map { "%02d".format(it.value) }
            // Picker values 8, 30, 18 and 0 yield "08:30,18:00", and the first callback argument
            // is always 1.
            callback?.invoke(1, "${times[0]}:${times[1]},${times[2]}:${times[3]}")
            dismiss()
        }
    }
}

/** Picks one of R.array.distance_limit; the callback gets (its index, its text). */
class DistancePickerDialog : BottomDialog<String>(R.layout.dialog_distance_picker) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
        resources.getStringArray(R.array.distance_limit).forEachIndexed { i, text ->
            ll_items.addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setOnClickListener {
                    // i is the entry's position in the array, so the caller gets the same index it
                    // would use with R.array.distance_limit.
                    callback?.invoke(i, text)
                    dismiss()
                }
            }, ViewGroup.LayoutParams(matchParent, dip(48)))
        }
    }
}
