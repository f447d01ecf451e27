package selfie.camera.photo.snap.instagram.filter.beauty.view.sticker

import android.graphics.Canvas
import android.graphics.Matrix

/**
 * Something drawn over the photo in a [width] x [height] box that [matrix] places in the
 * StickerView.
 */
abstract class Sticker {
    val matrix = Matrix()

    abstract val width: Int
    abstract val height: Int

    /** Draws the sticker in its own box; the caller applies [matrix]. */
    abstract fun draw(canvas: Canvas)

    /** The box's corners in view coordinates: left-top, right-top, right-bottom, left-bottom. */
    fun corners(): FloatArray {
        val pts = floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat())
        matrix.mapPoints(pts)
        return pts
    }

    fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        matrix.invert(inverse)
        val p = floatArrayOf(x, y)
        inverse.mapPoints(p)
        return p[0] in 0f..width.toFloat() && p[1] in 0f..height.toFloat()
    }
}
