package selfie.camera.photo.snap.instagram.filter.beauty.view.photo

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * ViewPager over zoomable pages: a pinch on a page can leave the pager with a pointer index it no
 * longer has, which ViewPager reports as IllegalArgumentException; such an event is not taken.
 */
class HackyViewPager @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        false
    }
}
