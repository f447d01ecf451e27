/*
 * Wraps the text to the box width with a StaticLayout and draws it centred vertically in the box.
 * draw builds a fresh layout from the current text, paint and alignment each time, so changes show
 * on the next draw. resizeText uses the same layout to measure the height.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Text in a fixed box (200 x 80 dp). [resizeText] picks the largest text size up to 40 sp that
 * fits the box; call it after changing the text.
 */
class TextSticker(context: Context) : Sticker() {
    private val density = context.resources.displayMetrics.density
    private val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    override val width = (200 * density).toInt()
    override val height = (80 * density).toInt()

    var text: String? = null
    var textColor: Int = Color.WHITE
    var textAlign: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL

    init {
        paint.textSize = 40 * density
    }

    fun resizeText() {
        var size = 40 * density
        paint.textSize = size
        // Steps down one dp at a time until the text fits or the size reaches 6 dp. With density
        // 2, it starts at 80 px and stops by 12 px, so text that never fits keeps the smallest
        // size.
        while (size > 6 * density && layout().height > height) {
            size -= density
            paint.textSize = size
        }
    }

    private fun layout(): StaticLayout {
        // Null text is laid out as an empty string.
        val t = text ?: ""
        return StaticLayout.Builder.obtain(t, 0, t.length, paint, width).setAlignment(textAlign).build()
    }

    override fun draw(canvas: Canvas) {
        paint.color = textColor
        val layout = layout()
        canvas.save()
        // Centres vertically; text taller than the box gets a negative offset.
        canvas.translate(0f, (height - layout.height) / 2f)
        layout.draw(canvas)
        canvas.restore()
    }
}
