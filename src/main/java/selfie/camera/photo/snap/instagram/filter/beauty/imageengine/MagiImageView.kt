package selfie.camera.photo.snap.instagram.filter.beauty.imageengine

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.filter.base.MagiFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.createFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.filterPhoto
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getFileBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.CUBE
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.EglCore
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.PHOTO_TEXTURE
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.createBuffer
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.loadTexture

/**
 * Shows the photo being edited through the chosen filter, fitted and centred in the view.
 * saveBitmap renders it at its own size on a thread with its own pbuffer context.
 */
class MagiImageView(context: Context, attrs: AttributeSet? = null) : GLSurfaceView(context, attrs), GLSurfaceView.Renderer {

    @Volatile private var photo: Bitmap? = null
    @Volatile private var filterType = MagiFilterType.NONE

    // GL thread only.
    private var filter: MagiFilter? = null
    private var texture = -1
    private var viewWidth = 0
    private var viewHeight = 0
    private val cube = createBuffer(CUBE)
    private val photoTexture = createBuffer(PHOTO_TEXTURE)

    init {
        setEGLContextClientVersion(2)
        setRenderer(this)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /** Shows [bitmap], or when null the image file at [uri]. */
    fun setImage(uri: String?, bitmap: Bitmap?) {
        photo = bitmap ?: getFileBitmap(uri)
        queueEvent {
            if (texture != -1) GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
            texture = -1
        }
        requestRender()
    }

    fun setFilter(type: MagiFilterType) {
        filterType = type
        queueEvent {
            filter?.destroy()
            filter = null
        }
        requestRender()
    }

    /** Hands the filtered photo at full size to [callback], on a worker thread. */
    fun saveBitmap(callback: OnSaveBitmapCompleteCallback) {
        val source = photo ?: return
        val type = filterType
        thread(name = "MagiImageSave") {
            val egl = EglCore()
            val surface = egl.pbufferSurface(1, 1)
            egl.makeCurrent(surface)
            val result = filterPhoto(type, source)
            egl.destroySurface(surface)
            egl.release()
            // With no GL driver behind EGL (as under Robolectric) nothing is drawn: the photo comes back unfiltered.
            callback.saveBitmapComplete(result ?: source.copy(Bitmap.Config.ARGB_8888, false))
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // A new context holds none of the old texture or program.
        texture = -1
        filter = null
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        val bitmap = photo ?: return
        if (texture == -1) texture = loadTexture(bitmap, -1, false)
        val f = filter ?: createFilter(filterType, true).apply {
            init()
            setTextureSize(bitmap.width.toFloat(), bitmap.height.toFloat())
        }.also { filter = it }
        val scale = minOf(viewWidth.toFloat() / bitmap.width, viewHeight.toFloat() / bitmap.height)
        val w = (bitmap.width * scale).toInt()
        val h = (bitmap.height * scale).toInt()
        GLES20.glViewport((viewWidth - w) / 2, (viewHeight - h) / 2, w, h)
        f.drawPhotoTexture(texture, cube, photoTexture)
    }

    interface OnSaveBitmapCompleteCallback {
        fun saveBitmapComplete(bitmap: Bitmap)
    }
}
