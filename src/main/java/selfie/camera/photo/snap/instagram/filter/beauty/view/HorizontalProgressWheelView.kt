package selfie.camera.photo.snap.instagram.filter.beauty.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px

/**
 * A ruler dragged sideways: the ticks follow the finger, and every [step] pixels moves the value
 * under the centre mark by one (dragging left raises it) and reports it through onScroll. A set
 * left (lowest) or right (highest) extreme stops the value going further that way until it moves
 * back the other way.
 */
class HorizontalProgressWheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    interface ScrollingListener {
        fun onScroll(value: Int)
    }

    private val step = dp2px(4f).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = step / 3 }
    private var listener: ScrollingListener? = null
    private var value = 0
    private var lastX = 0f
    private var leftExtremes = false
    private var rightExtremes = false

    fun setScrollingListener(listener: ScrollingListener) {
        this.listener = listener
    }

    fun setCurrentValue(value: Int) {
        this.value = value
        invalidate()
    }

    fun setLeftExtremes(extremes: Boolean) {
        leftExtremes = extremes
    }

    fun setRightExtremes(extremes: Boolean) {
        rightExtremes = extremes
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastX = event.x
            MotionEvent.ACTION_MOVE -> {
                while (lastX - event.x >= step && !rightExtremes) move(1)
                while (event.x - lastX >= step && !leftExtremes) move(-1)
                // What a blocked direction could not use is dropped, so turning back responds at once.
                if (abs(event.x - lastX) >= step) lastX = event.x
            }
        }
        return true
    }

    private fun move(delta: Int) {
        lastX -= delta * step
        value += delta
        if (delta > 0) leftExtremes = false else rightExtremes = false
        invalidate()
        listener?.onScroll(value)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val h = height.toFloat()
        paint.color = Color.GRAY
        // Ticks follow the value; every tenth is long.
        var i = -(cx / step).toInt() - 1
        while (i * step <= cx + step) {
            val n = value + i
            val x = cx + i * step
            val len = if (n % 10 == 0) h * 0.7f else h * 0.4f
            canvas.drawLine(x, (h - len) / 2, x, (h + len) / 2, paint)
            i++
        }
        paint.color = Color.WHITE
        canvas.drawLine(cx, 0f, cx, h, paint)
    }
}
