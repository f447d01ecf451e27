/*
 * Turns a mostly vertical downward swipe over an unzoomed photo into a drag of the pager.
 * onInterceptTouchEvent records the down and claims the gesture once it qualifies. onTouchEvent
 * then moves the pager through drag, which also reports progress to the listener. On lift, the
 * pager's offset decides between onRelease and an animated return. That return runs through drag
 * again, so the listener follows the spring-back step by step.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.photo

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.photoview.PhotoView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.OnDragChangeListener
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.XPopup
import kotlin.math.abs
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px

/**
 * Holds the preview pager. Dragging the current photo down moves and shrinks the pager and
 * reports it; let go further than [releaseDistance] it calls onRelease, else it springs back.
 */
class PhotoViewContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Set while the preview flies in or out: no drag starts then. */
    var isReleasing = false
    private var dragChangeListener: OnDragChangeListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val releaseDistance = dp2px(80f).toFloat()
    private var downX = 0f
    private var downY = 0f
    private var isDragging = false

    /**
     * Looked up on each use; when no ViewPager child exists, it is null and drag does nothing.
     */
    private val pager get() = children.firstOrNull { it is ViewPager } as? ViewPager

    fun setOnDragChangeListener(listener: OnDragChangeListener?) {
        dragChangeListener = listener
    }

    /** ViewPager lays its pages side by side and scrolls to the current one. */
    private fun currentPhoto() = pager?.let { p -> p.children.firstOrNull { it.left == p.scrollX } } as? PhotoView

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // Reset on each new gesture, so an earlier drag never carries over.
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                // Qualifies only with one finger moving down beyond the slop, more vertically than
                // horizontally, and while the current page is not a zoomed PhotoView, so a zoomed
                // photo keeps its pan.
                isDragging = !isReleasing && ev.pointerCount == 1 && dy > touchSlop &&
                        dy > abs(ev.x - downX) && currentPhoto()?.isZoomed != true
            }
        }
        return isDragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Touches this container did not intercept are refused.
        if (!isDragging) return false
        when (ev.actionMasked) {
            // Movement above the starting point is clamped to 0, so the pager never rises above
            // its place.
            MotionEvent.ACTION_MOVE -> drag((ev.y - downY).coerceAtLeast(0f))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                // Decides from the pager's actual offset rather than from the last finger
                // position.
                val dy = pager?.translationY ?: 0f
                if (dy > releaseDistance) {
                    dragChangeListener?.onRelease()
                } else {
                    ValueAnimator.ofFloat(dy, 0f).apply {
                        addUpdateListener { drag(it.animatedValue as Float) }
                        duration = XPopup.getAnimationDuration().toLong()
                        start()
                    }
                }
            }
        }
        return true
    }

    private fun drag(dy: Float) {
        val pager = pager ?: return
        // Shrinks by up to 20% over the first third of the height. With height 1200 and dy 200,
        // fraction is 0.5 and scale is 0.9; from dy 400 on, fraction stays 1 and scale 0.8.
        val fraction = (dy * 3 / height).coerceAtMost(1f)
        val scale = 1 - 0.2f * fraction
        pager.translationY = dy
        pager.scaleX = scale
        pager.scaleY = scale
        dragChangeListener?.onDragChange(dy.toInt(), scale, fraction)
    }
}
