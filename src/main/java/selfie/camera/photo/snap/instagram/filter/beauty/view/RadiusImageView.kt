/*
 * Clips the image to a rounded rectangle the size of the view. The path is rebuilt on each draw,
 * so it follows size changes.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px

/**
 * An ImageView whose picture is clipped to rounded corners (6dp).
 */
class RadiusImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    /**
     * Radius in pixels, computed once from 6 dp.
     */
    private val radius = dp2px(6f).toFloat()
    private val path = Path()
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        // Saving before the clip and restoring to that count afterwards keeps the clip out of
        // later drawing on the same canvas.
        val count = canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}
