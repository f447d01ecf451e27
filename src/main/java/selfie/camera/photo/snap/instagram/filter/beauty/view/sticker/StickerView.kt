/*
 * Keeps an ordered list of stickers and draws them in that order, so later ones sit on top. One
 * current sticker receives the edits. A touch first checks the current sticker's delete and scale
 * handles, then picks the topmost sticker under the finger; mode records whether later moves
 * translate or scale it. createBitmap reuses the same drawing without frame or icons to export the
 * stickers alone.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.view.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px

/**
 * Holds stickers over the photo. The current one gets a frame, a delete icon at its top-left
 * corner and a scale handle at its bottom-right corner; dragging it moves it and a tap on it calls
 * onStickerClicked. While [isLocked] no icons are drawn and touches are ignored.
 */
class StickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * List order is drawing order, and hit testing searches from the end, so the topmost sticker
     * wins.
     */
    private val stickers = ArrayList<Sticker>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val iconRadius = dp2px(12f).toFloat()
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var listener: SimpleStickerOperationListener? = null
    private var mode = 0 // 0 none, 1 drag, 2 scale
    private var downX = 0f
    private var downY = 0f
    /**
     * Finger position at the previous event; each move applies only the change since then.
     */
    private var lastX = 0f
    private var lastY = 0f

    /**
     * Null when nothing is selected. addSticker and touches set it, and removal clears it.
     */
    var currentSticker: Sticker? = null
        private set

    var isLocked = false
        set(value) {
            field = value
            // Redraws so the frame and icons appear or vanish at once.
            invalidate()
        }

    val stickerCount: Int
        get() = stickers.size

    fun setOnStickerOperationListener(listener: SimpleStickerOperationListener) {
        this.listener = listener
    }

    /** Adds a sticker centred in the view and makes it the current one. */
    fun addSticker(sticker: Sticker) {
        // Only a translation, so the sticker starts at its own size with its box centred.
        sticker.matrix.setTranslate((width - sticker.width) / 2f, (height - sticker.height) / 2f)
        stickers.add(sticker)
        currentSticker = sticker
        invalidate()
    }

    fun removeCurrentSticker() {
        currentSticker?.let { remove(it) }
    }

    private fun remove(sticker: Sticker) {
        stickers.remove(sticker)
        // The selection is cleared before the listener runs, so the listener finds no current
        // sticker.
        currentSticker = null
        invalidate()
        listener?.onStickerDeleted(sticker)
    }

    fun update() = invalidate()

    /** The stickers alone, without icons, at the view's size. */
    fun createBitmap(): Bitmap {
        // Needs a laid-out view, because Bitmap.createBitmap rejects a width or height of zero.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawStickers(Canvas(bitmap))
        return bitmap
    }

    private fun drawStickers(canvas: Canvas) {
        for (s in stickers) {
            canvas.save()
            canvas.concat(s.matrix)
            s.draw(canvas)
            canvas.restore()
        }
    }

    override fun onDraw(canvas: Canvas) {
        drawStickers(canvas)
        val s = currentSticker
        if (isLocked || s == null) return
        val c = s.corners()
        paint.color = Color.WHITE
        paint.strokeWidth = iconRadius / 6
        // Joins each corner to the next, with index 3 wrapping to 0, so the frame follows a
        // rotated or scaled box.
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            canvas.drawLine(c[i * 2], c[i * 2 + 1], c[j * 2], c[j * 2 + 1], paint)
        }
        paint.color = Color.RED
        // The left-top corner gets the delete circle, and the right-bottom corner at c[4], c[5]
        // gets the scale circle.
        canvas.drawCircle(c[0], c[1], iconRadius, paint)
        paint.color = Color.BLUE
        canvas.drawCircle(c[4], c[5], iconRadius, paint)
        paint.color = Color.WHITE
        val r = iconRadius / 2
        // Two diagonals draw a cross on the delete circle.
        canvas.drawLine(c[0] - r, c[1] - r, c[0] + r, c[1] + r, paint)
        canvas.drawLine(c[0] - r, c[1] + r, c[0] + r, c[1] - r, paint)
    }

    /**
     * The touch area is 1.5 times the drawn radius.
     */
    private fun near(x: Float, y: Float, px: Float, py: Float) = hypot(x - px, y - py) <= iconRadius * 1.5f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false while locked lets touches reach the views below.
        if (isLocked) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x; downY = y; lastX = x; lastY = y
                mode = 0
                currentSticker?.corners()?.let {
                    // Handles are tested before sticker bodies, so a tap on the delete icon
                    // removes the current sticker even if another lies beneath it.
                    if (near(x, y, it[0], it[1])) {
                        remove(currentSticker!!)
                        return true
                    }
                    if (near(x, y, it[4], it[5])) {
                        mode = 2
                        return true
                    }
                }
                // A down outside every sticker clears the selection and leaves mode 0, so later
                // moves do nothing.
                currentSticker = stickers.lastOrNull { it.contains(x, y) }
                if (currentSticker != null) mode = 1
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val s = currentSticker ?: return true
                if (mode == 1) {
                    s.matrix.postTranslate(x - lastX, y - lastY)
                } else if (mode == 2) {
                    // Scales about the centre by how much farther from it the finger now is.
                    val c = s.corners()
                    val cx = (c[0] + c[4]) / 2
                    val cy = (c[1] + c[5]) / 2
                    val before = hypot(lastX - cx, lastY - cy)
                    // Skips the step when the last point is within 1 px of the centre, to avoid
                    // dividing by almost nothing. Moving from 100 px to 120 px away from the
                    // centre scales by 1.2.
                    if (before > 1) {
                        val f = hypot(x - cx, y - cy) / before
                        s.matrix.postScale(f, f, cx, cy)
                    }
                }
                lastX = x; lastY = y
                invalidate()
            }
            // Only a body drag that ends within the touch slop of its start counts as a click;
            // handle gestures never do.
            MotionEvent.ACTION_UP -> if (mode == 1 && hypot(x - downX, y - downY) < slop) {
                listener?.onStickerClicked(currentSticker)
            }
        }
        return true
    }
}
