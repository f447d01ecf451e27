package selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLSurface
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Full-screen quad as a triangle strip. */
val CUBE = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
/** Texture corners for CUBE; a bitmap's first row sits at t = 0, so it shows with PHOTO_TEXTURE. */
val TEXTURE = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
val PHOTO_TEXTURE = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

/** An EGL14 display with one GLES 2 context, for threads that draw outside a GLSurfaceView. */
class EglCore {
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val config: EGLConfig
    private val context: android.opengl.EGLContext

    init {
        EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)
        val configs = arrayOfNulls<EGLConfig>(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE), 0,
            configs, 0, 1, IntArray(1), 0)
        config = configs[0]!!
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
    }

    /** [window] is a Surface or SurfaceTexture. */
    fun windowSurface(window: Any): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)

    fun pbufferSurface(w: Int, h: Int): EGLSurface = EGL14.eglCreatePbufferSurface(display, config,
        intArrayOf(EGL14.EGL_WIDTH, w, EGL14.EGL_HEIGHT, h, EGL14.EGL_NONE), 0)

    fun makeCurrent(surface: EGLSurface) = EGL14.eglMakeCurrent(display, surface, surface, context)

    fun swap(surface: EGLSurface) = EGL14.eglSwapBuffers(display, surface)

    fun destroySurface(surface: EGLSurface) = EGL14.eglDestroySurface(display, surface)

    fun release() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        EGL14.eglReleaseThread()
    }
}

/**
 * Runs [draw] into a new w×h framebuffer of the current context and reads it back, first row of
 * the framebuffer first (so a photo drawn with TEXTURE comes out upright). Null when nothing
 * was drawn: every alpha is 0, as when no GL driver is behind the calls.
 */
fun renderOffscreen(w: Int, h: Int, draw: () -> Unit): Bitmap? {
    val frame = IntArray(1)
    val texture = IntArray(1)
    GLES20.glGenFramebuffers(1, frame, 0)
    GLES20.glGenTextures(1, texture, 0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0])
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0)
    GLES20.glViewport(0, 0, w, h)
    GLES20.glClearColor(0f, 0f, 0f, 0f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    draw()
    val pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    GLES20.glDeleteFramebuffers(1, frame, 0)
    GLES20.glDeleteTextures(1, texture, 0)
    if ((3 until w * h * 4 step 4).none { pixels.get(it) != 0.toByte() }) return null
    // RGBA bytes are ARGB_8888's memory layout.
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(pixels.rewind()) }
}
