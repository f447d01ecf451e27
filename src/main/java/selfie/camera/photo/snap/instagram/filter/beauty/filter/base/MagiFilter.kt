/*
 * Draws a textured full-screen quad with a GLSL program, sampling either a camera external OES
 * texture or, when isDrawPhoto is set, an ordinary 2D texture. init rewrites the shader sources
 * for photo mode, links them, stores the attribute and uniform locations and then calls onInit.
 * Each draw binds the vertex buffers and input texture, draws a four-vertex triangle strip and
 * wraps that draw in onDrawArraysPre and onDrawArraysAfter. Subclasses use these hooks, onInit and
 * onDestroy to add their own uniforms and textures. All calls must run with a current GL context,
 * and mIsInitialized gates drawing between init and destroy.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.filter.base

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer
import kotlin.properties.Delegates
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.linkProgram
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.loadShader

open class MagiFilter(private var vertexShader: String,
                      private var fragmentShader: String,
                      private val isDrawPhoto: Boolean) {


  /**
   * Program handle and locations filled in by init; they stay 0 until then, and GL reports -1 for
   * any name the linked shader lacks.
   */
  protected var mGLProgramId = 0
  protected var mGLAttribPosition = 0
  protected var mGLUniformTexture = 0
  protected var mGLAttribTextureCoordinate = 0
  protected var mGLTextureTransform = 0

  protected var mIsInitialized = false

  /**
   * Reading either size before setTextureSize throws IllegalStateException, because the notNull
   * delegate has no default.
   */
  protected var mWidth by Delegates.notNull<Float>()
  protected var mHeight by Delegates.notNull<Float>()


  fun init() {
    // Photo mode drops the textureTransform uniform and passes coordinates through unchanged;
    // replace matches exact text, so shader source with different spacing is left untouched.
    if (isDrawPhoto) {
      vertexShader = vertexShader.replace("uniform mat4 textureTransform;\n", "")
        .replace(
          "textureCoordinate = (textureTransform * inputTextureCoordinate).xy;",
          "textureCoordinate = inputTextureCoordinate.xy;")
    }
    if (isDrawPhoto) {
      // Swapping the external sampler for sampler2D lets photo mode sample the GL_TEXTURE_2D
      // textures that drawPhotoTexture binds.
      fragmentShader = fragmentShader.replace("#extension GL_OES_EGL_image_external : require", "")
        .replace("samplerExternalOES", "sampler2D")
    }
    mGLProgramId = linkProgram(loadShader(GLES20.GL_VERTEX_SHADER, vertexShader),
      loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader))
    mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgramId, "position")
    mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgramId, "inputImageTexture")
    mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgramId, "inputTextureCoordinate")
  // In photo mode this uniform was removed, so the location is -1 and the later matrix upload is
  // ignored by GL.
  mGLTextureTransform = GLES20.glGetUniformLocation(mGLProgramId,"textureTransform")
    mIsInitialized = true

    // Runs after the program is linked and the base locations are stored, so subclasses can query
    // their own uniforms from mGLProgramId.
    onInit()
  }


  open fun drawTexture(textureId: Int, transformMatrix: FloatArray, glCubeBuffer: FloatBuffer,
                       glTextureBuffer: FloatBuffer) {
    GLES20.glUseProgram(mGLProgramId)
    if (!mIsInitialized) {
      return
    }

    // glVertexAttribPointer reads from the buffer's current position, so rewinding makes it start
    // at the first vertex; each vertex is two tightly packed floats, so four vertices take eight.
    glCubeBuffer.position(0)
    GLES20.glEnableVertexAttribArray(mGLAttribPosition)
    GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, glCubeBuffer)

    glTextureBuffer.position(0)
    GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate)
    GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false,
      0, glTextureBuffer)

    // A textureId of -1 skips binding, and unit 0 keeps whatever texture it already had.
    if (textureId != -1) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
      GLES20.glUniform1i(mGLUniformTexture, 0)
    }

    // Uploads 16 floats in column-major order; GLES 2 requires transpose to be false.
    GLES20.glUniformMatrix4fv(mGLTextureTransform, 1, false, transformMatrix, 0)

    // Subclasses bind extra textures here; onDrawArraysAfter runs only after both attributes are
    // disabled again.
    onDrawArraysPre()
    // Four vertices in a strip form two triangles that make one quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(mGLAttribPosition)
    GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate)
    onDrawArraysAfter()
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
  }

  /**
   * Same steps as drawTexture, but it binds GL_TEXTURE_2D and uploads no transform, matching the
   * shaders that init rewrites when isDrawPhoto is set.
   */
  open fun drawPhotoTexture(textureId: Int, glCubeBuffer: FloatBuffer,
                            glTextureBuffer: FloatBuffer) {
    GLES20.glUseProgram(mGLProgramId)
    if (!mIsInitialized) {
      return
    }

    glCubeBuffer.position(0)
    GLES20.glEnableVertexAttribArray(mGLAttribPosition)
    GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, glCubeBuffer)

    glTextureBuffer.position(0)
    GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate)
    GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false,
      0, glTextureBuffer)

    if (textureId != -1) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
      GLES20.glUniform1i(mGLUniformTexture, 0)
    }
    onDrawArraysPre()
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(mGLAttribPosition)
    GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate)
    onDrawArraysAfter()
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
  }

  fun destroy() {
    // Clearing the flag first makes any later draw call return early; the program is deleted
    // before subclasses free their own resources.
    mIsInitialized = false
    GLES20.glDeleteProgram(mGLProgramId)
    onDestroy()
  }


  protected open fun onInit() {

  }

  protected open fun onDrawArraysPre() {

  }

  protected open fun onDrawArraysAfter() {

  }

  protected open fun onDestroy() {

  }

  /**
   * Only stores the size; subclasses override it to upload values derived from it.
   */
  open fun setTextureSize(w: Float, h: Float) {
    mWidth = w
    mHeight = h
  }


  /**
   * init's replace calls match these exact lines, so editing their text breaks the photo-mode
   * rewrite.
   */
  companion object {

    /**
     * vertex shader
     */
    @JvmField val NO_FILTER_VERTEX_SHADER =
      "attribute vec4 position;\n" +
        "attribute vec4 inputTextureCoordinate;\n" +
        " \n" +
        "uniform mat4 textureTransform;\n" +
        "varying vec2 textureCoordinate;\n" +
        " \n" +
        "void main()\n" +
        "{\n" +
        "    gl_Position = position;\n" +
        "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
        "}";

    /**
     * fragment shader
     */
    @JvmField val NO_FILTER_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
        "varying highp vec2 textureCoordinate;\n" +
        " \n" +
        "uniform samplerExternalOES inputImageTexture;\n" +
        " \n" +
        "void main()\n" +
        "{\n" +
        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        "}";


  }

}
