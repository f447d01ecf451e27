package selfie.camera.photo.snap.instagram.filter.beauty.filter.expand

import android.graphics.ColorMatrix
import android.opengl.GLES20
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.base.MagiFilter
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.getRawString

/**
 * The shared look of most filter types: a colour matrix built from saturation, contrast,
 * brightness and RGB gains, then an optional pencil-edge mix and vignette (see MagiFilterType.look).
 */
class MagiLookFilter(private val look: FloatArray, isDrawPhoto: Boolean) :
  MagiFilter(MagiFilter.NO_FILTER_VERTEX_SHADER, getRawString(R.raw.filter_look), isDrawPhoto) {

  override fun onInit() {
    super.onInit()
    val contrast = look[1]
    val offset = (0.5f * (1 - contrast) + look[2]) * 255
    val cm = ColorMatrix().apply { setSaturation(look[0]) }
    cm.postConcat(ColorMatrix(floatArrayOf(contrast, 0f, 0f, 0f, offset, 0f, contrast, 0f, 0f, offset,
      0f, 0f, contrast, 0f, offset, 0f, 0f, 0f, 1f, 0f)))
    cm.postConcat(ColorMatrix().apply { setScale(look[3], look[4], look[5], 1f) })
    // ColorMatrix rows (offsets on 0..255) become a column-major mat4 whose last column adds them.
    val a = cm.array
    val m = FloatArray(16)
    for (row in 0..2) {
      for (col in 0..2) m[col * 4 + row] = a[row * 5 + col]
      m[12 + row] = a[row * 5 + 4] / 255f
    }
    m[15] = 1f
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mGLProgramId, "colorMatrix"), 1, false, m, 0)
    GLES20.glUniform1f(GLES20.glGetUniformLocation(mGLProgramId, "vignette"), look.getOrElse(6) { 0f })
    GLES20.glUniform1f(GLES20.glGetUniformLocation(mGLProgramId, "sketch"), look.getOrElse(7) { 0f })
  }

  override fun setTextureSize(w: Float, h: Float) {
    super.setTextureSize(w, h)
    GLES20.glUseProgram(mGLProgramId)
    GLES20.glUniform2f(GLES20.glGetUniformLocation(mGLProgramId, "singleStepOffset"), 1f / w, 1f / h)
  }
}
