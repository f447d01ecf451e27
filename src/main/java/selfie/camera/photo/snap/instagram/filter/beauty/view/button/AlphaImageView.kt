/*
 * Gives press feedback by lowering opacity and activation feedback with a colour filter; the text
 * variant uses the same constants.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.button

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** ImageView that dims while pressed; an activated view is tinted [ACTIVATED_COLOR]. */
class AlphaImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        const val PRESSED_ALPHA = 0.5f
        const val ACTIVATED_COLOR = 0xFFFFC83D.toInt()
    }

    /**
     * Alpha from before the press began, restored on release.
     */
    private var restAlpha = 1f

    override fun setPressed(pressed: Boolean) {
        // Only a real change of pressed state acts, so repeated presses do not compound the
        // dimming: alpha 0.8 becomes 0.4 when pressed and 0.8 again when released.
        if (pressed != isPressed) {
            if (pressed) restAlpha = alpha
            alpha = if (pressed) restAlpha * PRESSED_ALPHA else restAlpha
        }
        super.setPressed(pressed)
    }

    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        if (activated) setColorFilter(ACTIVATED_COLOR) else clearColorFilter()
    }
}
