/*
 * Provides a reusable centered confirm dialog configured entirely through its arguments Bundle:
 * "cancelable", "left", "hideLeft", "right" and "msg". onActivityCreated applies the window size
 * and cancel rules, and onViewCreated applies the texts and visibility. Both buttons report
 * through the inherited callback, left as 0 and right as 1, each with an empty string, and then
 * dismiss.
 */
package com.privevex.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.ViewUtils
import com.yqtravel.user.R
import org.jetbrains.anko.dip

open class ConfirmDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fixes the width at 300 dp, converted for the activity's density, while the height wraps
        // the content.
        dialog?.window?.setLayout(requireActivity().dip(300), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.CENTER)
        arguments?.let {
            // An explicit "cancelable" value controls both touch-outside and back cancelling, and
            // the early return skips the default below. Without the key, only touch-outside
            // cancelling is forced on.
            if (it.containsKey("cancelable")) {
                val cancelable = it.getBoolean("cancelable")
                dialog?.setCanceledOnTouchOutside(cancelable)
                dialog?.setCancelable(cancelable)
                return
            }
        }
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_confirm_msg, container, false)
        return v
    }

    /**
     * Relies on view!!, so it throws if called before onCreateView has produced the view or after
     * the view is destroyed. The "right" argument sets the same text during onViewCreated.
     */
    fun setRightText(rightStr: String) {
        val mConfirm = view!!.findViewById<TextView>(R.id.tv_right)
        mConfirm.text = rightStr
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            if (it.containsKey("left")) {
                val leftText = it.getString("left", "")
                val mCancel = view.findViewById<TextView>(R.id.tv_left)
                mCancel.text = leftText
            }

            if (it.containsKey("hideLeft")) {
                if (it.getBoolean("hideLeft", false)) {
                    ViewUtils.hide(view.findViewById(R.id.tv_left))
                } else {
                    ViewUtils.show(view.findViewById(R.id.tv_left))
                }
            }

            if (it.containsKey("right")) {
                val rightText = it.getString("right", "")
                val mConfirm = view.findViewById<TextView>(R.id.tv_right)
                mConfirm.text = rightText
            }

            if (it.containsKey("msg")) {
                // Read as a CharSequence, so styled text keeps its spans.
                val rightText = it.getCharSequence("msg", "")
                val mConfirm = view.findViewById<TextView>(R.id.tv_content)
                mConfirm.text = rightText
            }
        }

        val mCancel = view.findViewById<TextView>(R.id.tv_left)
        mCancel.setOnClickListener {
            // With no callback set, the click only dismisses the dialog.
            callback?.invoke(0, "")
            dismiss()
        }
        val mConfirm = view.findViewById<TextView>(R.id.tv_right)
        mConfirm.setOnClickListener {
            callback?.invoke(1, "")
            dismiss()
        }
    }

}
