/*
 * A bottom-anchored dialog with three non-cyclic wheels (day, hour, minute) lets the user pick a
 * time in ten-minute steps within the listed days. The day wheel is built once. The hour and
 * minute wheels are rebuilt as the selection moves: on the first day entry they start from the
 * current time plus the "time" argument, rounded up to the next ten minutes, and elsewhere they
 * cover the full day. oldDaySelectIdx and oldHourSelectIdx keep earlier positions so the lists are
 * rebuilt only when a wheel crosses index 0. Confirming sends the day index and two formatted
 * strings to the listener, then dismisses.
 */
package com.privevex.user.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.DateUtils
import com.contrarywind.listener.OnItemSelectedListener
import com.privevex.user.adapter.MoneyWheelAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_select_time_layout.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.util.Calendar

class SelectTimeDialog : BaseDialogFragment<ArrayList<String>>() {

    /**
     * The listeners compare these to 0 to detect a move onto or off the first entry.
     */
    private var oldDaySelectIdx = 0
    private var oldHourSelectIdx = 0
    /**
     * Set in onDestroyView so wheel callbacks that fire after teardown return before touching the
     * views.
     */
    private var isDestroy = false

    /**
     * days holds display labels and realDays the matching yyyy-MM-dd strings, at the same indexes.
     */
    private val days = arrayListOf<String>()
    private val realDays = arrayListOf<String>()
    private val hours = arrayListOf<String>()
    private val minutes = arrayListOf<String>()
    /**
     * Minutes to add to the current time before the earliest selectable slot; 0 when absent.
     */
    private val time by lazy { arguments?.getInt("time", 0) ?: 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDialogStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        currentDialog()?.window?.setLayout(matchParent, wrapContent)
        currentDialog()?.window?.setGravity(Gravity.BOTTOM)
        currentDialog()!!.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_select_time_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wv_day.setCyclic(false)
        wv_hour.setCyclic(false)
        wv_minute.setCyclic(false)
        wv_day.adapter = MoneyWheelAdapter(buildDays())
        wv_day.currentItem = 0
        // The day wheel starts at index 0, so the hour and minute wheels start restricted from
        // now.
        resetToCurrentTime()
        wv_day.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                if (this@SelectTimeDialog.isDestroy) return
                // Leaving the first day opens hours 00–23 and minutes 00–50. Returning to it
                // restores the restricted lists.
                if (index != 0) {
                    if (oldDaySelectIdx == 0) {
                        wv_hour.adapter = MoneyWheelAdapter(buildHours())
                        wv_minute.adapter = MoneyWheelAdapter(buildMinutes())
                        wv_hour.currentItem = 0
                        wv_minute.currentItem = 0
                    }
                } else {
                    if (oldDaySelectIdx != 0) {
                        resetToCurrentTime()
                    }
                }
                oldDaySelectIdx = index
            }
        })
        wv_hour.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(index: Int) {
                if (this@SelectTimeDialog.isDestroy) return
                val dayIndex = wv_day.currentItem
                // Minutes stay restricted only on the first day together with the first hour.
                if (dayIndex != 0 || index != 0) {
                    if (oldHourSelectIdx == 0) {
                        wv_minute.adapter = MoneyWheelAdapter(buildMinutes())
                        wv_minute.currentItem = 0
                    }
                } else {
                    if (oldHourSelectIdx != 0) {
                        resetToCurrentTime()
                    }
                }
                oldHourSelectIdx = index
            }
        })
        tv_cancel.setOnClickListener {
            this.dismissDialog()
        }
        tv_sure.setOnClickListener {
            // The first two characters of the day label, then hour and minute; 点 becomes a colon
            // and 分 is dropped, giving e.g. "今天 14:30".
            var dayString = days[wv_day.currentItem].substring(0, 2) + " "
            dayString += hours[wv_hour.currentItem]
            dayString += minutes[wv_minute.currentItem]
            val list = arrayListOf<String>()
            list.add(dayString.replace("点", ":").replace("分", ""))

            // The second entry pairs the yyyy-MM-dd date with the same time, e.g. "yyyy-MM-dd
            // 14:30".
            var days = realDays[wv_day.currentItem]
            days += " " + hours[wv_hour.currentItem]
            days += minutes[wv_minute.currentItem]
            list.add(days.replace("点", ":").replace("分", ""))

            listener?.onResult(wv_day.currentItem, list)
            dismissDialog()
        }
    }

    private fun resetToCurrentTime() {
        val c = Calendar.getInstance()
        var hour = c.get(Calendar.HOUR_OF_DAY)
        var minute = c.get(Calendar.MINUTE)

        // Rounds up to ten minutes, e.g. 14:43 with time 15 gives 58, then 60, so hour 15 and
        // minute 0. Passing midnight wraps the hour to 0.
        minute += time
        if (minute % 10 != 0) {
            minute = (minute / 10) * 10 + 10
        }
        hour += minute / 60
        hour %= 24  // 保持24小时内
        minute %= 60

        wv_hour.adapter = MoneyWheelAdapter(buildHours(hour))
        wv_minute.adapter = MoneyWheelAdapter(buildMinutes(minute))
        wv_hour.currentItem = 0
        wv_minute.currentItem = 0
        // Clearing this makes the next hour move off index 0 rebuild the full minute list.
        oldHourSelectIdx = 0
    }

    private fun buildDays(): ArrayList<String> {
        days.clear()
        realDays.clear()
        val c = Calendar.getInstance()
        var hour = c.get(Calendar.HOUR_OF_DAY)
        var minute = c.get(Calendar.MINUTE)
        // The first "today" entry is kept only while the shifted hour is at most 23. For example,
        // 23:55 with time 0 has minute%60 above 50, so the hour becomes 24 and the list starts at
        // tomorrow.
        minute += time
        hour += minute / 60
        if (minute % 10 == 0) {

        } else if (minute % 60 > 50) {
            hour += 1
        } else {
            minute = (minute % 60) / 10
        }

        if (hour <= 23) {
            days.add("今天" + DateUtils.formatDate(c.timeInMillis, "MM月dd日"))
            realDays.add(DateUtils.formatDate(c.timeInMillis, "yyyy-MM-dd"))
        }

        var day = c.get(Calendar.DAY_OF_MONTH)
        val names = arrayOf("明天", "后天")
        // Adds the next two days by stepping DAY_OF_MONTH. The lenient Calendar rolls past month
        // end, and reading the day back keeps the next step in range.
        for (i in 0..1) {
            day += 1
            c.set(Calendar.DAY_OF_MONTH, day)
            val time = c.timeInMillis
            days.add(names[i] + DateUtils.formatDate(time, "MM月dd日"))
            realDays.add(DateUtils.formatDate(time, "yyyy-MM-dd"))
            day = c.get(Calendar.DAY_OF_MONTH)
        }
        return days
    }

    private fun buildHours(index: Int = 0): ArrayList<String> {
        hours.clear()
        // Labels run from index to 23, e.g. index 9 gives "09点" through "23点".
        for (i in index..23) hours.add("%02d点".format(i))
        return hours
    }

    private fun buildMinutes(index: Int = 0): ArrayList<String> {
        minutes.clear()
        // Keeps multiples of ten at or above index, so index 0 yields all six and 30 yields 30,
        // 40, 50.
        for (i in 0..5) {
            val m = i * 10
            if (m >= index) {
                minutes.add("%02d分".format(m))
            }
        }
        return minutes
    }

    override fun onDestroyView() {
        // Set before super so callbacks triggered during teardown already see it.
        isDestroy = true
        super.onDestroyView()
    }
}
