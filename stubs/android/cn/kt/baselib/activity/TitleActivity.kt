// Stand-in for the base library (cn.kt.baselib), written from the app's callers: an activity with a
// title bar (back, centred title, right-hand text). When the content layout carries its own title
// row (ids `titleBar`/`tv_title`), that row is used; otherwise a bar with the ids `titleBar`,
// `tv_back`, `tv_title` and `tv_right` is put above the content. The title follows setTitle.
package cn.kt.baselib.activity

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

open class TitleActivity : BaseActivity() {
    private var bar: View? = null
    private var backView: TextView? = null
    private var titleView: TextView? = null
    private var rightText: TextView? = null
    private var titleSet = false
    private var detachedBar = false

    /** The title bar's root view. Also callable as `getTitleBar()`. */
    @get:JvmName("titleBarView")
    val titleBar: View
        get() = bar ?: ensureBar()

    fun getTitleBar(): View = titleBar

    /** The bar's right-hand text (empty and so invisible until given a text). */
    val rightTextView: TextView
        get() {
            if (bar == null) ensureBar()
            return rightText!!
        }

    override val rightView: TextView
        get() = rightTextView

    override fun setContentView(layoutResID: Int) {
        // inflated into a frame, so the layout keeps its root attributes (and may be a <merge>)
        val frame = FrameLayout(this)
        LayoutInflater.from(this).inflate(layoutResID, frame, true)
        setContentView(frame)
    }

    override fun setContentView(view: View) {
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        val own = bindOwnRow(view)
        if (own) {
            super.setContentView(view, params)
        } else {
            val root = LinearLayout(this)
            root.orientation = LinearLayout.VERTICAL
            val contentRight = idOf("tv_right").let { if (it != 0) view.findViewById<View?>(it) as? TextView else null }
            val adopted = bar?.takeIf { detachedBar }
            if (adopted != null && contentRight != null) rightText?.id = View.generateViewId()
            val newBar = adopted ?: buildBar(hasRight = contentRight != null)
            detachedBar = false
            // one right-hand text: the layout's own tv_right when it has one
            if (contentRight != null) rightText = contentRight
            root.addView(newBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
            root.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            super.setContentView(root, params)
        }
        if (titleSet) titleView?.text = title
    }

    override fun setTitle(title: CharSequence?) {
        titleSet = true
        super.setTitle(title)
        titleView?.text = title ?: ""
    }

    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        if (titleSet) titleView?.text = title ?: ""
    }

    /** Binds to a title row the layout brings itself; false when it has none. */
    private fun bindOwnRow(content: View): Boolean {
        val barId = idOf("titleBar")
        val titleId = idOf("tv_title")
        val ownBar = if (barId != 0) content.findViewById<View?>(barId) else null
        val ownTitle = if (titleId != 0) content.findViewById<View?>(titleId) as? TextView else null
        if (ownBar == null && ownTitle == null) return false
        bar = ownBar ?: (ownTitle?.parent as? View) ?: ownTitle
        titleView = ownTitle
        val backId = idOf("tv_back")
        backView = (if (backId != 0) content.findViewById<View?>(backId) else null) as? TextView
        backView?.setOnClickListener { onBackPressed() }
        val rightId = idOf("tv_right")
        rightText = (if (rightId != 0) content.findViewById<View?>(rightId) else null) as? TextView
            ?: TextView(this)
        return true
    }

    private fun ensureBar(): View {
        bar?.let { return it }
        // no content yet: a detached bar, so the members stay usable; setContentView adopts it
        detachedBar = true
        return buildBar(hasRight = false)
    }

    /** A bar with back, title and right text; the app's ids are reused where the app has them. */
    private fun buildBar(hasRight: Boolean): View {
        val b = RelativeLayout(this)
        b.id = idOf("titleBar").takeIf { it != 0 } ?: View.generateViewId()
        b.setBackgroundColor(Color.WHITE)

        val back = TextView(this)
        back.id = idOf("tv_back").takeIf { it != 0 } ?: View.generateViewId()
        back.gravity = Gravity.CENTER_VERTICAL
        back.setPadding(dp(12), 0, dp(12), 0)
        val arrow = ContextCompat.getDrawable(this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material)
        arrow?.mutate()?.setTint(0xFF333333.toInt())
        back.setCompoundDrawablesWithIntrinsicBounds(arrow, null, null, null)
        back.contentDescription = "返回"
        back.setOnClickListener { onBackPressed() }
        b.addView(back, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_START)
        })

        val t = TextView(this)
        t.id = idOf("tv_title").takeIf { it != 0 } ?: View.generateViewId()
        t.setTextColor(0xFF333333.toInt())
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        t.maxLines = 1
        t.gravity = Gravity.CENTER
        b.addView(t, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        })

        val r = TextView(this)
        // a layout with its own tv_right keeps that id for itself
        r.id = (if (hasRight) 0 else idOf("tv_right")).takeIf { it != 0 } ?: View.generateViewId()
        r.setTextColor(0xFF333333.toInt())
        r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        r.gravity = Gravity.CENTER_VERTICAL
        r.setPadding(dp(12), 0, dp(12), 0)
        b.addView(r, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_END)
        })

        bar = b
        backView = back
        titleView = t
        rightText = r
        return b
    }

    private fun idOf(name: String): Int = resources.getIdentifier(name, "id", packageName)

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
}
