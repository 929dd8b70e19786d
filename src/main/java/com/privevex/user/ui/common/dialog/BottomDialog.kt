/*
 * Base for dialogs that sit full width along the bottom edge. onCreate picks a frameless style.
 * onCreateView inflates the layout id given to the constructor. onActivityCreated runs once the
 * dialog window exists, and there it stretches the window to the parent's width, wraps its height
 * and pins it to the bottom.
 */
package com.privevex.user.ui.common.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.fragment.BaseDialogFragment
import com.yqtravel.user.R

/** A dialog showing [layout] full width at the bottom of the screen (pay, pay password, filter). */
abstract class BottomDialog<T>(private val layout: Int) : BaseDialogFragment<T>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DialogFragment only applies setStyle before the dialog is built, so it belongs in
        // onCreate; STYLE_NO_FRAME lets the inflated layout draw its own edges.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layout, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window only exists after the view is created, so size and gravity are set here
        // rather than in onCreateView.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }
}
