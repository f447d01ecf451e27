// Stand-in for CropImageView of the Android Image Cropper library (com.theartofdev.edmodo:android-image-cropper), not on Maven Central.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.IOException
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows an image fitted in the view with a crop window (in image pixels) that is dragged by its
 * edges and corners, or moved whole from inside.
 */
class CropImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Read by croppedImage with !!, so with no image set it throws, where the library's
     * getCroppedImage returns null.
     */
    private var bitmap: Bitmap? = null
    /**
     * Kept in pixels of the image as rotated and read as is by cropRect, where the library's
     * getCropRect gives the window in the source bitmap's original orientation.
     */
    private val window = RectF()
    private val imageRect = RectF()
    private var scale = 1f
    private val radius = 24 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var handle = 0
    private var lastX = 0f
    private var lastY = 0f
    private var completeListener: ((CropImageView, Uri, Exception?) -> Unit)? = null
    private var windowListener: (() -> Unit)? = null

    /** The crop window in the (rotated) image's pixels. */
    val cropRect: Rect
        get() = Rect(window.left.roundToInt(), window.top.roundToInt(), window.right.roundToInt(), window.bottom.roundToInt())

    /** The part of the (rotated) image inside the crop window. */
    val croppedImage: Bitmap
        get() = cropRect.let { Bitmap.createBitmap(bitmap!!, it.left, it.top, it.width(), it.height()) }

    fun setImageBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        resetCropRect()
    }

    /** Decodes [uri] on a worker thread, then shows it and calls the complete listener on the main thread. */
    fun setImageUriAsync(uri: Uri) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            var result: Bitmap? = null
            var error: Exception? = null
            try {
                // Decodes at full size and ignores EXIF orientation, where the library samples
                // large images down and turns them by their EXIF rotation.
                result = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Cannot decode $uri")
            } catch (e: Exception) {
                error = e
            }
            main.post {
                result?.let { setImageBitmap(it) }
                completeListener?.invoke(this, uri, error)
            }
        }.start()
    }

    fun setOnSetImageUriCompleteListener(listener: (CropImageView, Uri, Exception?) -> Unit) {
        completeListener = listener
    }

    fun setOnCropWindowChangedListener(listener: () -> Unit) {
        windowListener = listener
    }

    /** Turns the image by [degrees] and sets the window back to the whole image. */
    fun rotateImage(degrees: Int) {
        bitmap?.let {
            val m = Matrix()
            m.postRotate(degrees.toFloat())
            bitmap = Bitmap.createBitmap(it, 0, 0, it.width, it.height, m, true)
        }
        // The library turns the crop window along with the image, while this puts the window back
        // over the whole image.
        resetCropRect()
    }

    fun resetCropRect() {
        // The whole image becomes the window, where the library's initial window is inset by a
        // padding ratio of 0.1 per side by default.
        bitmap?.let { window.set(0f, 0f, it.width.toFloat(), it.height.toFloat()) }
        layoutImage()
        invalidate()
    }

    private fun layoutImage() {
        val b = bitmap ?: return
        val w = width - 2 * radius
        val h = height - 2 * radius
        if (w <= 0 || h <= 0) return
        scale = min(w / b.width, h / b.height)
        val iw = b.width * scale / 2
        val ih = b.height * scale / 2
        imageRect.set(width / 2f - iw, height / 2f - ih, width / 2f + iw, height / 2f + ih)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = layoutImage()

    private fun viewWindow() = RectF(
        imageRect.left + window.left * scale, imageRect.top + window.top * scale,
        imageRect.left + window.right * scale, imageRect.top + window.bottom * scale
    )

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        canvas.drawBitmap(b, null, imageRect, paint)
        val w = viewWindow()
        paint.style = Paint.Style.FILL
        paint.color = 0x99000000.toInt()
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, w.top, paint)
        canvas.drawRect(imageRect.left, w.bottom, imageRect.right, imageRect.bottom, paint)
        canvas.drawRect(imageRect.left, w.top, w.left, w.bottom, paint)
        canvas.drawRect(w.right, w.top, imageRect.right, w.bottom, paint)
        paint.color = Color.WHITE
        for (x in floatArrayOf(w.left, w.right)) for (y in floatArrayOf(w.top, w.bottom)) {
            canvas.drawCircle(x, y, radius / 4, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius / 12
        canvas.drawRect(w, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val b = bitmap ?: return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Bits: 1 left, 2 top, 4 right, 8 bottom; 16 moves the whole window.
                val w = viewWindow()
                handle = 0
                if (y > w.top - radius && y < w.bottom + radius) {
                    val l = abs(x - w.left)
                    val r = abs(x - w.right)
                    if (l < radius && l <= r) handle = 1 else if (r < radius) handle = 4
                }
                if (x > w.left - radius && x < w.right + radius) {
                    val t = abs(y - w.top)
                    val bo = abs(y - w.bottom)
                    if (t < radius && t <= bo) handle = handle or 2 else if (bo < radius) handle = handle or 8
                }
                if (handle == 0 && w.contains(x, y)) handle = 16
                lastX = x
                lastY = y
                if (handle != 0) parent?.requestDisallowInterceptTouchEvent(true)
                return handle != 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (handle == 0) return false
                val dx = (x - lastX) / scale
                val dy = (y - lastY) / scale
                val bw = b.width.toFloat()
                val bh = b.height.toFloat()
                val min = minOf(radius / scale, bw / 2, bh / 2)
                if (handle == 16) {
                    window.offset(dx.coerceIn(-window.left, bw - window.right), dy.coerceIn(-window.top, bh - window.bottom))
                } else {
                    if (handle and 1 != 0) window.left = (window.left + dx).coerceIn(0f, window.right - min)
                    if (handle and 4 != 0) window.right = (window.right + dx).coerceIn(window.left + min, bw)
                    if (handle and 2 != 0) window.top = (window.top + dy).coerceIn(0f, window.bottom - min)
                    if (handle and 8 != 0) window.bottom = (window.bottom + dy).coerceIn(window.top + min, bh)
                }
                lastX = x
                lastY = y
                invalidate()
                windowListener?.invoke()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handle = 0
        }
        return true
    }
}
