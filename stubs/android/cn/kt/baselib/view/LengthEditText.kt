// Stand-in for the base library (cn.kt.baselib), written from the app's callers: an EditText for
// free text with a length limit; callers count the length themselves (FeedBackActivity). The
// limit comes from android:maxLength in the layout, or [setMaxInputLength].
package cn.kt.baselib.view

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.InputFilter
import android.util.AttributeSet

open class LengthEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /** Limits the input to [max] characters (0 removes the limit). */
    fun setMaxInputLength(max: Int) {
        val others = filters.filterNot { it is InputFilter.LengthFilter }
        filters = (if (max > 0) others + InputFilter.LengthFilter(max) else others).toTypedArray()
    }

    /** The current input length. */
    val inputLength: Int get() = text?.length ?: 0
}
