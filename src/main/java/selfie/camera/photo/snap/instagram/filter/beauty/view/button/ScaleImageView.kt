/*
 * Shrinks the view about its pivot while it is pressed and restores full size on release, using
 * the same factor on both axes.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.button

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** ImageView that shrinks to [PRESSED_SCALE] while pressed. */
class ScaleImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        const val PRESSED_SCALE = 0.9f
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Applied on every call, not only on a change, so reporting the same state again changes
        // nothing.
        val scale = if (pressed) PRESSED_SCALE else 1f
        scaleX = scale
        scaleY = scale
    }
}
