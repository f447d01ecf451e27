package selfie.camera.photo.snap.instagram.filter.beauty.imageengine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Shows a photo with brightness, contrast, saturation and colour temperature applied through one
 * ColorMatrix. Values are on the wheel's scale: 0..254 with 127 unchanged for the first three,
 * 0..138 with 69 unchanged for the temperature (higher is warmer). Displays run -100..100.
 */
class PhotoEnhanceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    interface OnReachExtremesListener {
        fun leftReachExtremes()
        fun rightReachExtremes()
    }

    private var source: Bitmap? = null
    private var brightness = BASE
    private var contrast = BASE
    private var saturation = BASE
    private var temperature = BASE_K
    private var extremesListener: OnReachExtremesListener? = null

    /** The photo with the current values applied, at its own size. */
    val bitmap: Bitmap?
        get() = source?.let {
            val out = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            Canvas(out).drawBitmap(it, 0f, 0f, Paint().apply { colorFilter = this@PhotoEnhanceView.colorFilter })
            out
        }

    fun setBitmap(bitmap: Bitmap) {
        source = bitmap
        setImageBitmap(bitmap)
    }

    fun setOnReachExtremesListener(listener: OnReachExtremesListener) {
        extremesListener = listener
    }

    fun setBrightness(value: Int) {
        brightness = limit(value, BASE)
        update()
    }

    fun setContrast(value: Int) {
        contrast = limit(value, BASE)
        update()
    }

    fun setSaturation(value: Int) {
        saturation = limit(value, BASE)
        update()
    }

    fun setColorTemperature(value: Int) {
        temperature = limit(value, BASE_K)
        update()
    }

    fun getBrightnessDisplay() = display(brightness, BASE)
    fun getContrastDisplay() = display(contrast, BASE)
    fun getSaturationDisplay() = display(saturation, BASE)
    fun getColorTemperatureDisplay() = display(temperature, BASE_K)

    private fun display(value: Int, base: Int) = (value - base) * 100 / base

    /** Keeps a value in 0..2*base and tells the listener when it sits at either end. */
    private fun limit(value: Int, base: Int): Int {
        val v = value.coerceIn(0, base * 2)
        if (v == 0) extremesListener?.leftReachExtremes()
        if (v == base * 2) extremesListener?.rightReachExtremes()
        return v
    }

    private fun update() {
        val m = ColorMatrix()
        m.setSaturation(saturation / BASE.toFloat())
        val c = contrast / BASE.toFloat()
        val shift = 128 * (1 - c) + (brightness - BASE)
        val warm = (temperature - BASE_K) * 40f / BASE_K
        m.postConcat(ColorMatrix(floatArrayOf(
            c, 0f, 0f, 0f, shift + warm,
            0f, c, 0f, 0f, shift,
            0f, 0f, c, 0f, shift - warm,
            0f, 0f, 0f, 1f, 0f
        )))
        colorFilter = ColorMatrixColorFilter(m)
    }

    companion object {
        private const val BASE = 127
        private const val BASE_K = 69
    }
}
