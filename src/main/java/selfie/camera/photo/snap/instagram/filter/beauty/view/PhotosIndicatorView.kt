/*
 * Builds two text tabs in a horizontal row and keeps one of them marked selected. A tap runs
 * select, which ignores the index already selected, restyles both tabs through showSelected and
 * only then tells the listener. The listener therefore always sees the new state already on
 * screen.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px

/**
 * The Photos | Albums switch of the gallery: tab 0 starts selected; tapping the other tab selects
 * it and reports its index.
 */
class PhotosIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Index into tabs; it starts at 0, so init shows the first tab selected.
     */
    private var selectedIndex = 0
    private var listener: OnSelectedChangedListener? = null

    /**
     * Each TextView adds itself to this layout while it is built, and the list order gives the tab
     * indexes 0 and 1 that select and the listener receive.
     */
    private val tabs = listOf(R.string.gallery_photos, R.string.gallery_albums).mapIndexed { index, text ->
        TextView(context).apply {
            setText(text)
            textSize = 16f
            gravity = Gravity.CENTER
            val padding = dp2px(12f)
            setPadding(padding, 0, padding, 0)
            setTextColor(resources.getColor(R.color.black))
            setOnClickListener { select(index) }
            this@PhotosIndicatorView.addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so tabs already holds both
     * views when showSelected runs here.
     */
    init {
        orientation = HORIZONTAL
        showSelected()
    }

    fun setOnSelectedChangedListener(listener: OnSelectedChangedListener) {
        this.listener = listener
    }

    private fun select(index: Int) {
        // Tapping the selected tab again returns early, so the listener fires only on a real
        // change.
        if (index == selectedIndex) return
        selectedIndex = index
        showSelected()
        listener?.selectedChanged(index)
    }

    private fun showSelected() = tabs.forEachIndexed { index, tab ->
        tab.isSelected = index == selectedIndex
        // Unselected tabs drop to 40% opacity and regular weight.
        tab.alpha = if (tab.isSelected) 1f else 0.4f
        tab.typeface = if (tab.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    interface OnSelectedChangedListener {
        fun selectedChanged(index: Int)
    }
}
