/*
 * Extends MagiFilter with a fragment shader read from a raw resource, plus singleStepOffset and
 * strength uniforms. onInit looks up both locations and sets strength, and setTextureSize later
 * uploads the one-texel step, so it relies on init having run first.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.filter.expand

import android.opengl.GLES20
import java.nio.FloatBuffer
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.base.MagiFilter
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.getRawString

class MagiCrayonFilter(isDrawPhoto: Boolean) :
  MagiFilter(MagiFilter.NO_FILTER_VERTEX_SHADER, getRawString(R.raw.crayon), isDrawPhoto) {

  /**
   * Location of singleStepOffset, which receives the size of one texel in texture coordinates.
   */
  private var mSingleStepOffsetLocation = 0

  /**
   * Location of the strength uniform, which is initialised to 0.5.
   */
  private var mStrengthLocation = 0

  override fun onInit() {
    super.onInit()
    mSingleStepOffsetLocation = GLES20.glGetUniformLocation(mGLProgramId, "singleStepOffset")
    mStrengthLocation = GLES20.glGetUniformLocation(mGLProgramId, "strength")
    GLES20.glUniform1f(mStrengthLocation, 0.5f)
  }

  override fun setTextureSize(w: Float, h: Float) {
    super.setTextureSize(w, h)
    // For a 720x1280 texture this uploads about (0.00139, 0.00078); a zero size would give an
    // infinite step.
    GLES20.glUniform2fv(mSingleStepOffsetLocation, 1,
      FloatBuffer.wrap(floatArrayOf(1.0f / w, 1.0f / h)))
  }
}
