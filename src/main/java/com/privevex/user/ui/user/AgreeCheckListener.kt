package com.privevex.user.ui.user

import android.view.View

/**
 * Ticks and unticks the agreement; the login reads the tick through isSelected.
 */
class AgreeCheckListener private constructor() : View.OnClickListener {

    override fun onClick(v: View) {
        v.isSelected = !v.isSelected
    }

    companion object {
        val instance = AgreeCheckListener()
    }
}
