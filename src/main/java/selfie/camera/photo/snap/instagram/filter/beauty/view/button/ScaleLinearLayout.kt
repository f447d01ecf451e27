/*
 * Applies the image button's press scale to a whole row, so the layout and its children shrink
 * together.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.button

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** LinearLayout that shrinks to [ScaleImageView.PRESSED_SCALE] while pressed. */
class ScaleLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Setting the same scale on every call means repeated press reports leave the size
        // unchanged.
        val scale = if (pressed) ScaleImageView.PRESSED_SCALE else 1f
        scaleX = scale
        scaleY = scale
    }
}
