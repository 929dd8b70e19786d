/*
 * Bottom dialog with a non-cyclic wheel of people counts; confirming reports the wheel's index and
 * label through selectListener, while cancel only dismisses. The wheel's adapter and the confirm
 * lookup share the counts list, so an index maps straight to its label.
 */
package com.privevex.user.ui.express_car.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import com.privevex.user.adapter.MoneyWheelAdapter
import com.yqtravel.user.R
import kotlinx.android.synthetic.main.dialog_select_people_layout.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectPeopleCountDialog : BaseDialogFragment<String>() {

    private val counts = arrayListOf<String>()

    private var isDestroy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before the dialog is built, so the frameless style applies.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs once the dialog exists: full width, content height, pinned to the bottom.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_people_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        wheelView.isCyclic = false

        getCounts()

        tv_cancel.setOnClickListener {
            dismiss()
        }

        tv_sure.setOnClickListener {

            // The index matches counts because the adapter wraps this same list; index 2 gives the
            // third entry.
            val data: String = counts[wheelView.currentItem]

            // With no listener set, nothing is reported, but the dialog still closes.
            selectListener?.onSelect(wheelView.currentItem, data)

            dismiss()

        }
    }

    // Fills the wheel with the choices 1 to 6 people.
    private fun getCounts() {

        // counts outlives onDestroyView, so clearing it keeps a rebuilt view from getting
        // duplicate entries.
        counts.clear()
        for (i in 1..6) {
            counts.add("${i}人")
        }

        wheelView.adapter = MoneyWheelAdapter<String>(counts)
    }

    override fun onDestroyView() {
        isDestroy = true
        super.onDestroyView()
    }

}
