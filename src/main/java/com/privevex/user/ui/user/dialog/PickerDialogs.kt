package com.privevex.user.ui.user.dialog

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_distance_picker.*
import kotlinx.android.synthetic.main.dialog_time_picker.*
import org.jetbrains.anko.support.v4.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/** A full-width dialog at the bottom of the screen showing [layout], whose tv_cancel closes it. */
abstract class BottomDialog(@LayoutRes private val layout: Int) : BaseDialogFragment<String>() {
    init {
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run { setLayout(matchParent, wrapContent); setGravity(Gravity.BOTTOM) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { dismiss() }
    }
}

/** Picks a daily time window from the arguments "start" and "end" ("HH:mm"); the callback gets (1, "start,end"). */
class TimePickerDialog : BottomDialog(R.layout.dialog_time_picker) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pickers = listOf(np_start_hour, np_start_minute, np_end_hour, np_end_minute)
        val given = "${arguments?.getString("start")}:${arguments?.getString("end")}".split(":")
        pickers.forEachIndexed { i, p ->
            p.minValue = 0
            p.maxValue = if (i % 2 == 0) 23 else 59
            p.setFormatter { "%02d".format(it) }
            p.value = given.getOrNull(i)?.toIntOrNull() ?: 0
        }
        tv_sure.setOnClickListener {
            val t = pickers.map { "%02d".format(it.value) }
            callback?.invoke(1, "${t[0]}:${t[1]},${t[2]}:${t[3]}")
            dismiss()
        }
    }
}

/** Picks one of R.array.distance_limit; the callback gets (its index, its text). */
class DistancePickerDialog : BottomDialog(R.layout.dialog_distance_picker) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resources.getStringArray(R.array.distance_limit).forEachIndexed { i, text ->
            ll_items.addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setOnClickListener {
                    callback?.invoke(i, text)
                    dismiss()
                }
            }, ViewGroup.LayoutParams(matchParent, dip(48)))
        }
    }
}
