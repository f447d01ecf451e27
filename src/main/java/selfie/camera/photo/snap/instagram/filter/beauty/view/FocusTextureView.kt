/*
 * Turns touches on the camera preview into calls on the engine and the two listeners. Each event
 * goes to both detectors; the pinched flag they share keeps a tap that ends a pinch from focusing.
 * The delayed focusGone task is cancelled by a new tap and on detach.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import kotlin.math.roundToInt
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine

/**
 * The camera preview. A tap focuses there (focusing, finishFocus, then focusGone a second later);
 * a pinch zooms the engine in tenths between 1x and its maximum (zooming, then finishZoom when the
 * fingers lift).
 */
class FocusTextureView(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs) {

    private var cameraEngine: MagiCameraEngine? = null
    private var focusingListener: OnFocusingListener? = null
    private var zoomingListener: OnZoomingListener? = null
    private var pinched = false
    /**
     * Unrounded running level. The engine gets tenths, so small factors still add up: 1.04 twice
     * gives 1.0816, which sets 1.1, while rounding each step would stay at 1.0.
     */
    private var pinchLevel = 1f
    private val focusGone = Runnable { focusingListener?.focusGone() }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // With no engine the pinch is refused, so pinched stays false and a later tap can
            // still focus.
            val engine = cameraEngine ?: return false
            pinched = true
            pinchLevel = engine.zoomLevel
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val engine = cameraEngine ?: return false
            pinchLevel = (pinchLevel * detector.scaleFactor).coerceIn(1f, engine.maxZoomLevel)
            // For example, 1.26 becomes 12.6, rounds to 13, then 1.3.
            engine.zoomLevel = (pinchLevel * 10).roundToInt() / 10f
            zoomingListener?.zooming(engine.zoomLevel)
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (pinched) return false
            focusingListener?.focusing(e.x, e.y)
            // Keeps an earlier tap's pending hide from hiding this new focus too soon.
            removeCallbacks(focusGone)
            cameraEngine?.focus(e.x, e.y) {
                focusingListener?.finishFocus()
                postDelayed(focusGone, FOCUS_GONE_MILLIS)
            }
            return true
        }
    })

    fun setCameraEngine(engine: MagiCameraEngine) {
        cameraEngine = engine
    }

    /** Sets the engine's level (1x to its maximum). */
    fun setZoomLevel(level: Float) {
        cameraEngine?.zoomLevel = level
    }

    fun setOnFocusingListener(listener: OnFocusingListener) {
        focusingListener = listener
    }

    fun setOnZoomingListener(listener: OnZoomingListener) {
        zoomingListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pinched = false
            // finishZoom is sent only if this gesture held a pinch.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pinched) zoomingListener?.finishZoom()
        }
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        // Returning true keeps the whole gesture coming, which both detectors need.
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops focusGone reaching the listener after the view has left the window.
        removeCallbacks(focusGone)
    }

    interface OnFocusingListener {
        fun focusing(x: Float, y: Float)
        fun finishFocus()
        fun focusGone()
    }

    interface OnZoomingListener {
        fun zooming(level: Float)
        fun finishZoom()
    }

    companion object {
        private const val FOCUS_GONE_MILLIS = 1000L
    }
}
