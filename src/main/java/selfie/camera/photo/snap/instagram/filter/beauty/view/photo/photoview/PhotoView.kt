package selfie.camera.photo.snap.instagram.filter.beauty.view.photo.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * ImageView that zooms by pinch and double tap and pans while zoomed. The zoom is a
 * supplementary matrix over the image matrix of the view's own scale type; at 1x the view shows
 * that scale type again. A single tap goes to the click listener.
 */
class PhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        const val MAX_SCALE = 3f
        const val DOUBLE_TAP_SCALE = 2.5f
    }

    private val suppMatrix = Matrix()
    private val baseMatrix = Matrix()
    private var baseScaleType = ScaleType.FIT_CENTER
    private val values = FloatArray(9)
    private val rect = RectF()

    val isZoomed get() = !suppMatrix.isIdentity

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom(suppValue(Matrix.MSCALE_X) * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent) = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoom(if (isZoomed) 1f else DOUBLE_TAP_SCALE, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!isZoomed) return false
            val x = suppValue(Matrix.MTRANS_X)
            suppMatrix.postTranslate(-dx, -dy)
            update()
            // Panned to the photo's edge: the pager may take the swipe to the next page.
            if (abs(dx) > abs(dy) && abs(suppValue(Matrix.MTRANS_X) - x) < 1f) {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A zoomed photo pans and a pinch zooms, so the pager and the drag-to-close keep out.
            parent?.requestDisallowInterceptTouchEvent(isZoomed || event.pointerCount > 1)
        }
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        return true
    }

    fun getSuppMatrix(matrix: Matrix) {
        matrix.set(suppMatrix)
    }

    fun setSuppMatrix(matrix: Matrix) {
        suppMatrix.set(matrix)
        update()
    }

    private fun suppValue(index: Int): Float {
        suppMatrix.getValues(values)
        return values[index]
    }

    private fun zoom(scale: Float, px: Float, py: Float) {
        val factor = scale.coerceIn(1f, MAX_SCALE) / suppValue(Matrix.MSCALE_X)
        suppMatrix.postScale(factor, factor, px, py)
        update()
    }

    /** Keeps the zoomed photo over the view (centred where smaller) and shows base then supp. */
    private fun update() {
        if (scaleType != ScaleType.MATRIX) {
            baseScaleType = scaleType
            baseMatrix.set(imageMatrix)
        }
        val d = drawable
        if (d == null || suppValue(Matrix.MSCALE_X) <= 1.001f) {
            suppMatrix.reset()
            scaleType = baseScaleType
            return
        }
        rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        Matrix(baseMatrix).apply { postConcat(suppMatrix) }.mapRect(rect)
        suppMatrix.postTranslate(fit(rect.left, rect.right, width.toFloat()), fit(rect.top, rect.bottom, height.toFloat()))
        scaleType = ScaleType.MATRIX
        imageMatrix = Matrix(baseMatrix).apply { postConcat(suppMatrix) }
    }

    private fun fit(start: Float, end: Float, size: Float) = when {
        end - start <= size -> (size - start - end) / 2
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }
}
