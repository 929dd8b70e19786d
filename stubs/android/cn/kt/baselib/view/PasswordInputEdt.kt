// Stand-in for the base library (cn.kt.baselib), written from the app's callers: a six-digit
// password box. It is an EditText (digits only, at most six) drawn as six boxes with a dot per
// digit typed. The listener hears every change and, at the sixth digit, onInputOver.
package cn.kt.baselib.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity

class PasswordInputEdt @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface OnInputOverListener {
        /** The sixth digit was typed; [s] is the whole input. */
        fun onInputOver(s: String?)

        /** The input changed (typed, deleted or cleared). */
        fun onInputChanged(s: String?)
    }

    /** Number of digits. */
    val digitCount: Int = 6

    private var listener: OnInputOverListener? = null
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFCCCCCC.toInt()
        strokeWidth = 1f * resources.displayMetrics.density
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0xFF333333.toInt()
    }
    private val rect = RectF()

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(digitCount))
        isCursorVisible = false
        setTextColor(Color.TRANSPARENT)
        setBackgroundColor(Color.TRANSPARENT)
        gravity = Gravity.CENTER
        isLongClickable = false
        if (minHeight <= 0) minimumHeight = (44 * resources.displayMetrics.density).toInt()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val str = s?.toString() ?: ""
                invalidate()
                val l = listener ?: return
                l.onInputChanged(str)
                if (str.length == digitCount) l.onInputOver(str)
            }
        })
    }

    fun setOnInputOverListener(l: OnInputOverListener?) {
        listener = l
    }

    /** Empties the input. */
    fun clear() {
        setText("")
    }

    /** The digits typed so far. */
    val password: String get() = text?.toString() ?: ""

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // the caret always stays at the end
        val len = text?.length ?: 0
        if (selStart != len || selEnd != len) setSelection(len) else super.onSelectionChanged(selStart, selEnd)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        val gap = 6 * resources.displayMetrics.density
        val box = minOf((w - gap * (digitCount - 1)) / digitCount, h.toFloat())
        val total = box * digitCount + gap * (digitCount - 1)
        var left = paddingLeft + (w - total) / 2f
        val top = paddingTop + (h - box) / 2f
        val typed = text?.length ?: 0
        val half = boxPaint.strokeWidth / 2
        for (i in 0 until digitCount) {
            rect.set(left + half, top + half, left + box - half, top + box - half)
            canvas.drawRoundRect(rect, 4f, 4f, boxPaint)
            if (i < typed) canvas.drawCircle(left + box / 2, top + box / 2, box / 8, dotPaint)
            left += box + gap
        }
    }
}
