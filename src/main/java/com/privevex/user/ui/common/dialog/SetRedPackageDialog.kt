/*
 * A bottom-anchored dialog lets the user pick an extra fee for calling a car from a wheel, then
 * reports it back as an Int. The wheel's labels live in moneys, and the sure button turns the
 * selected index into the fee. The fee goes to dataResult with code 1, and the dialog closes.
 */
package com.privevex.user.ui.common.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.contrarywind.view.WheelView
import com.privevex.user.adapter.MoneyWheelAdapter
import com.yqtravel.user.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SetRedPackageDialog : BaseDialogFragment<Int>() {

    /**
     * These are the wheel labels, in the order of WheelView.currentItem, so a wheel index reads
     * its label directly. They are filled in onViewCreated before the adapter is attached.
     */
    private val moneys = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //使得点击对话框外部消失对话框
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_set_red_package, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener { _ ->
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener { _ ->
            val money = moneys[requireView().findViewById<WheelView>(R.id.wheelView).currentItem]

            // the first item means calling without an extra fee
            val fee = if (requireView().findViewById<WheelView>(R.id.wheelView).currentItem == 0) {
                0

            } else {
                // Other labels are an amount followed by the 元 suffix, so stripping it leaves an
                // integer: "6元" becomes 6.
                money.replace("元", "").toInt()

            }

            // Code 1 comes with the fee, which is 0 for the first item and 2 to 20 otherwise.
            dataResult?.onResult(1, fee)
            dismiss()
        }

        requireView().findViewById<WheelView>(R.id.wheelView).setCyclic(false)

        // Clearing first keeps a recreated view from adding the labels a second time.
        moneys.clear()
        moneys.add("不加价叫车")
        // Indexes 0 to 9 give 2, 4, …, 20, so the wheel holds 11 entries counting the first.
        for (index in 0..9) {
            moneys.add("${(index + 1) * 2}元")
        }

        requireView().findViewById<WheelView>(R.id.wheelView).adapter = MoneyWheelAdapter(moneys)
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
