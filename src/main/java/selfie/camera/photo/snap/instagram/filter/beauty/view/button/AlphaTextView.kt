/*
 * Mirrors the image variant for text. A press multiplies alpha by the shared factor, and
 * activation swaps the text colours for the shared colour after saving the old ones to restore.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.button

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** TextView that dims while pressed; an activated view shows its text in [AlphaImageView.ACTIVATED_COLOR]. */
class AlphaTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var restAlpha = 1f
    /**
     * Colours saved on activation; this stays null until then, so deactivating first leaves the
     * colours unchanged.
     */
    private var restColors: ColorStateList? = null

    override fun setPressed(pressed: Boolean) {
        if (pressed != isPressed) {
            if (pressed) restAlpha = alpha
            alpha = if (pressed) restAlpha * AlphaImageView.PRESSED_ALPHA else restAlpha
        }
        super.setPressed(pressed)
    }

    override fun setActivated(activated: Boolean) {
        // Compared with the state before super updates it, so a repeated activation cannot save
        // the activation colour over the original colours.
        if (activated != isActivated) {
            if (activated) {
                restColors = textColors
                setTextColor(AlphaImageView.ACTIVATED_COLOR)
            } else {
                restColors?.let { setTextColor(it) }
            }
        }
        super.setActivated(activated)
    }
}
