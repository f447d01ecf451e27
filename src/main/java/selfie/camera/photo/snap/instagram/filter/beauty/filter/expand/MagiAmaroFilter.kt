/*
 * Extends MagiFilter with a fragment shader read from a raw resource and three extra 2D textures
 * loaded from asset paths. onInit finds the uniforms inputImageTexture2 to inputImageTexture4 and
 * strength, sets strength to 1.0 and loads the textures. onDrawArraysPre binds them to units 3 to
 * 5 before each draw, and onDrawArraysAfter unbinds them. onDestroy deletes them and resets every
 * handle to -1.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.filter.expand

import android.opengl.GLES20
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.base.MagiFilter
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.getRawString
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.loadTexture

class MagiAmaroFilter(isDrawPhoto: Boolean) :
  MagiFilter(MagiFilter.NO_FILTER_VERTEX_SHADER, getRawString(R.raw.amaro), isDrawPhoto) {

  private var mGLStrengthLocation = 0

  /**
   * -1 marks an empty slot; both draw hooks stop at the first -1, so any later slots are skipped
   * too.
   */
  private val inputTextureHandles = intArrayOf(-1, -1, -1)
  private val inputTextureUniformLocations = intArrayOf(-1, -1, -1)

  override fun onInit() {
    super.onInit()
    for (i in inputTextureUniformLocations.indices) {
      // The name suffix starts at 2: i=0 gives inputImageTexture2 and i=2 gives
      // inputImageTexture4.
      inputTextureUniformLocations[i] = GLES20.glGetUniformLocation(mGLProgramId,
        "inputImageTexture" + (2 + i))
    }
    mGLStrengthLocation = GLES20.glGetUniformLocation(mGLProgramId, "strength")

    // Strength is set once to 1.0 here, and no other code in this class changes it.
    GLES20.glUniform1f(mGLStrengthLocation, 1.0f)
    inputTextureHandles[0] = loadTexture("filter/brannan_blowout.png")
    inputTextureHandles[1] = loadTexture("filter/overlaymap.png")
    inputTextureHandles[2] = loadTexture("filter/amaromap.png")
  }

  override fun onDrawArraysPre() {
    super.onDrawArraysPre()
    for (i in inputTextureHandles.indices) {
      if (inputTextureHandles[i] == -1) {
        break
      }
      // Units start at 3 so the base class input on unit 0 is untouched: i=0 uses GL_TEXTURE3 with
      // sampler value 3, and i=2 uses GL_TEXTURE5 with value 5.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureHandles[i])
      GLES20.glUniform1i(inputTextureUniformLocations[i], 3 + i)
    }
  }

  override fun onDrawArraysAfter() {
    super.onDrawArraysAfter()
    for (i in inputTextureHandles.indices) {
      if (inputTextureHandles[i] == -1) {
        break
      }
      GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
      // Switching back to unit 0 means the base class's final unbind acts on the input texture's
      // unit.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    GLES20.glDeleteTextures(inputTextureHandles.size, inputTextureHandles, 0)
    for (i in inputTextureHandles.indices) {
      // Resetting to -1 makes both draw hooks bind nothing after destroy.
      inputTextureHandles[i] = -1
    }
  }
}
