/*
 * Maps each filter type to its name and icon resources and its look values, picks the GL filter
 * class that draws a type, and runs a still photo through that filter offscreen. createFilter
 * checks the two types that have classes of their own first, then sends types with an empty look
 * to the pass-through shaders and the rest to MagiLookFilter. filterPhoto builds a fresh texture
 * and filter on each call and frees both before it returns, so it needs only a GL context made
 * current by its caller, as MagiCameraEngine's render thread and MagiImageView's save thread do.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.filter

import android.graphics.Bitmap
import android.opengl.GLES20
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.base.MagiFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.expand.MagiAmaroFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.expand.MagiCrayonFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.expand.MagiLookFilter
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.CUBE
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.TEXTURE
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.createBuffer
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.loadTexture
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.renderOffscreen

/**
 * Camera and edit filters, then the editor's four adjust types. [look] feeds [MagiLookFilter]:
 * saturation, contrast, brightness offset, red, green and blue gain, vignette, sketch; empty for
 * the types that draw through a class of their own or not at all.
 */
enum class MagiFilterType(val nameRes: Int, val iconRes: Int, vararg val look: Float) {
    /**
     * Its look is empty, so createFilter draws it with the pass-through shaders.
     */
    NONE(R.string.filter_none, R.drawable.filter_none),
    /**
     * Six values, so vignette and sketch fall back to 0 in MagiLookFilter; here the offset is (0.5
     * × (1 − 0.9) + 0.06) × 255 ≈ 28, added to each channel before the gains.
     */
    FAIRYTALE(R.string.filter_fairytale, R.drawable.filter_fairytale, .8f, .9f, .06f, 1.05f, 1f, 1.08f),
    COOL(R.string.filter_cool, R.drawable.filter_cool, 1f, 1f, 0f, .88f, 1f, 1.15f),
    SUNRISE(R.string.filter_sunrise, R.drawable.filter_sunrise, 1.05f, 1f, .04f, 1.12f, 1f, .9f),
    /**
     * A seventh value turns on the vignette, at 0.3.
     */
    SUNSET(R.string.filter_sunset, R.drawable.filter_sunset, 1.1f, 1.1f, -.02f, 1.15f, .94f, .78f, .3f),
    /**
     * Saturation 0 turns the picture grey before contrast and brightness apply.
     */
    WHITECAT(R.string.filter_whitecat, R.drawable.filter_whitecat, 0f, .9f, .08f, 1f, 1f, 1f),
    BLACKCAT(R.string.filter_blackcat, R.drawable.filter_blackcat, 0f, 1.3f, -.08f, 1f, 1f, 1f, .4f),
    SKINWHITEN(R.string.filter_skinwhiten, R.drawable.filter_skinwhiten, .9f, .95f, .1f, 1.02f, 1.02f, 1.02f),
    HEALTHY(R.string.filter_healthy, R.drawable.filter_healthy, 1.2f, 1.05f, .02f, 1.06f, 1.02f, .95f),
    ROMANCE(R.string.filter_romance, R.drawable.filter_romance, .9f, .95f, .03f, 1.1f, .95f, 1.05f),
    SAKURA(R.string.filter_sakura, R.drawable.filter_sakura, .95f, .9f, .06f, 1.08f, .96f, 1.03f),
    WARM(R.string.filter_warm, R.drawable.filter_warm, 1.05f, 1f, .02f, 1.1f, 1.02f, .86f),
    ANTIQUE(R.string.filter_antique, R.drawable.filter_antique, .4f, .95f, 0f, 1.1f, 1f, .8f, .5f),
    NOSTALGIA(R.string.filter_nostalgia, R.drawable.filter_nostalgia, .6f, .9f, .02f, 1.05f, 1f, .85f, .2f),
    CALM(R.string.filter_calm, R.drawable.filter_calm, .7f, .9f, .02f, .95f, 1f, 1.05f),
    LATTE(R.string.filter_latte, R.drawable.filter_latte, .7f, .95f, .04f, 1.08f, 1f, .9f),
    TENDER(R.string.filter_tender, R.drawable.filter_tender, .85f, .88f, .05f, 1.03f, 1f, 1f),
    EMERALD(R.string.filter_emerald, R.drawable.filter_emerald, 1.05f, 1f, 0f, .9f, 1.12f, 1f),
    EVERGREEN(R.string.filter_evergreen, R.drawable.filter_evergreen, 1.1f, 1.05f, -.02f, .88f, 1.08f, .95f),
    /**
     * Its look is empty, but createFilter gives it MagiAmaroFilter before the empty check.
     */
    AMARO(R.string.filter_amaro, R.drawable.filter_amaro),
    ARIZONA(R.string.filter_arizona, R.drawable.filter_arizona, 1f, 1.1f, .02f, 1.1f, 1.02f, .85f),
    EARLYBIRD(R.string.filter_earlybird, R.drawable.filter_earlybird, .8f, 1f, .02f, 1.1f, 1f, .85f, .6f),
    FREUD(R.string.filter_freud, R.drawable.filter_freud, .5f, 1.2f, 0f, 1f, 1f, 1f, .3f),
    INKWELL(R.string.filter_inkwell, R.drawable.filter_inkwell, 0f, 1.1f, 0f, 1f, 1f, 1f),
    KEVIN(R.string.filter_kevin, R.drawable.filter_kevin, 1f, 1.1f, 0f, 1.05f, 1f, .85f),
    PIXAR(R.string.filter_pixar, R.drawable.filter_pixar, 1.3f, 1.1f, .03f, 1f, 1f, 1.02f),
    RISE(R.string.filter_rise, R.drawable.filter_rise, 1f, .95f, .06f, 1.05f, 1.02f, .95f),
    SIERRA(R.string.filter_sierra, R.drawable.filter_sierra, .8f, .9f, 0f, 1.03f, 1f, .95f, .3f),
    SUTRO(R.string.filter_sutro, R.drawable.filter_sutro, .7f, 1.2f, -.05f, 1f, .95f, .95f, .7f),
    SENTOSA(R.string.filter_sentosa, R.drawable.filter_sentosa, 1.25f, 1.05f, .02f, 1f, 1.05f, 1.08f),
    VALENCIA(R.string.filter_valencia, R.drawable.filter_valencia, 1f, 1.08f, .02f, 1.08f, 1f, .95f),
    WALDEN(R.string.filter_walden, R.drawable.filter_walden, 1f, .95f, .06f, 1.05f, 1.05f, .85f),
    CRUZ(R.string.filter_cruz, R.drawable.filter_cruz, .6f, 1.25f, 0f, 1f, 1f, 1f),
    /**
     * Like AMARO, this type is drawn by its own class, MagiCrayonFilter.
     */
    CRAYON(R.string.filter_crayon, R.drawable.filter_crayon),
    /**
     * The eighth value, 1, gives the full pencil-edge mix; saturation 0 keeps it grey, and the
     * vignette 0 is spelled out to reach that slot.
     */
    SKETCH(R.string.filter_sketch, R.drawable.filter_sketch, 0f, 1f, 0f, 1f, 1f, 1f, 0f, 1f),
    /**
     * The adjust types carry no look, so in GL they pass the picture through unchanged.
     */
    BRIGHTNESS(R.string.filter_brightness, R.drawable.filter_brightness),
    CONTRAST(R.string.filter_contrast, R.drawable.filter_contrast),
    SATURATION(R.string.filter_saturation, R.drawable.filter_saturation),
    COLOR_TEMPERATURE(R.string.filter_color_temperature, R.drawable.filter_color_temperature)
}

fun getFilterName(type: MagiFilterType): Int = type.nameRes

fun getFilterIcon(type: MagiFilterType): Int = type.iconRes

/**
 * The GL filter that draws [type]: camera frames, or photos when [isDrawPhoto]. Types without a
 * look (NONE and the adjust types, which PhotoEnhanceView handles) pass the picture through.
 */
fun createFilter(type: MagiFilterType, isDrawPhoto: Boolean): MagiFilter = when {
    // These two checks must come before the empty-look test: their look arrays are empty, so
    // placed below it they would fall to the pass-through filter.
    type == MagiFilterType.AMARO -> MagiAmaroFilter(isDrawPhoto)
    type == MagiFilterType.CRAYON -> MagiCrayonFilter(isDrawPhoto)
    type.look.isEmpty() -> MagiFilter(MagiFilter.NO_FILTER_VERTEX_SHADER, MagiFilter.NO_FILTER_FRAGMENT_SHADER, isDrawPhoto)
    else -> MagiLookFilter(type.look, isDrawPhoto)
}

/**
 * Draws [photo] through [type]'s filter, at the photo's size, in the GL context current on this
 * thread and reads it back; null when GL draws nothing (see renderOffscreen).
 */
fun filterPhoto(type: MagiFilterType, photo: Bitmap): Bitmap? {
    val texture = loadTexture(photo, -1, false)
    // The photo's size sets MagiLookFilter's one-pixel step, for example 1/4000 = 0.00025 across a
    // photo 4000 pixels wide.
    val filter = createFilter(type, true).apply { init(); setTextureSize(photo.width.toFloat(), photo.height.toFloat()) }
    val result = renderOffscreen(photo.width, photo.height) {
        filter.drawPhotoTexture(texture, createBuffer(CUBE), createBuffer(TEXTURE))
    }
    // Both are freed whether or not anything was drawn, so nothing is kept between calls.
    filter.destroy()
    GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
    // A null result is left to the caller; MagiCameraEngine and MagiImageView fall back to the
    // unfiltered photo.
    return result
}
