package selfie.camera.photo.snap.instagram.filter.beauty.cameraengine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaActionSound
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.TextureView
import androidx.camera.core.CameraX
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.filter.base.MagiFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.createFilter
import selfie.camera.photo.snap.instagram.filter.beauty.filter.filterPhoto
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.CUBE
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.EglCore
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.TEXTURE
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.createBuffer
import selfie.camera.photo.snap.instagram.filter.beauty.utils.opengl.createOESTextureObject
import selfie.camera.photo.snap.instagram.filter.beauty.utils.saveBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.view.FocusTextureView

/**
 * The platform camera's preview drawn through a MagiFilter onto [textureView]. One render thread
 * owns the camera, the EGL context, the camera's OES SurfaceTexture and the view's window surface;
 * the camera opens when the fragment's view resumes and closes when it pauses. The screen is held
 * portrait.
 */
class MagiCameraEngine(
    private val textureView: FocusTextureView,
    fragment: Fragment,
    private var filterType: MagiFilterType = MagiFilterType.NONE,
    private var lensFacing: CameraX.LensFacing = CameraX.LensFacing.BACK,
) : TextureView.SurfaceTextureListener, LifecycleEventObserver {

    private val context = textureView.context.applicationContext
    private val renderThread = HandlerThread("MagiCameraRender").apply { start() }
    private val gl = Handler(renderThread.looper)
    private val main = Handler(Looper.getMainLooper())
    private val shutter = MediaActionSound()

    // Render thread only.
    private lateinit var egl: EglCore
    private lateinit var idleSurface: EGLSurface
    private var windowSurface: EGLSurface? = null
    private var oesTexture = 0
    private lateinit var cameraTexture: SurfaceTexture
    private lateinit var filter: MagiFilter
    private var camera: Camera? = null
    private var mirrored = false
    private var sensorOrientation = 0
    private var displayOrientation = 0
    private var previewWidth = 0
    private var previewHeight = 0
    private var viewWidth = 0
    private var viewHeight = 0
    private var cube = createBuffer(CUBE)
    private val texture = createBuffer(TEXTURE)
    private val transform = FloatArray(16)

    /** 0 auto, 1 on, 2 off. */
    var flashMode = 2
        private set
    val maxZoomLevel = 4f
    var zoomLevel = 1f
        set(value) {
            field = value.coerceIn(1f, maxZoomLevel)
            gl.post { applyZoom() }
        }

    init {
        gl.post {
            egl = EglCore()
            idleSurface = egl.pbufferSurface(1, 1)
            egl.makeCurrent(idleSurface)
            oesTexture = createOESTextureObject()
            cameraTexture = SurfaceTexture(oesTexture)
            cameraTexture.setOnFrameAvailableListener({ drawFrame() }, gl)
            filter = createFilter(filterType, false).apply { init() }
        }
        shutter.load(MediaActionSound.SHUTTER_CLICK)
        textureView.surfaceTextureListener = this
        if (textureView.isAvailable) {
            onSurfaceTextureAvailable(textureView.surfaceTexture!!, textureView.width, textureView.height)
        }
        fragment.viewLifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> gl.post { openCamera() }
            Lifecycle.Event.ON_PAUSE -> gl.post { closeCamera() }
            Lifecycle.Event.ON_DESTROY -> {
                source.lifecycle.removeObserver(this)
                gl.post { release() }
                renderThread.quitSafely()
            }
            else -> Unit
        }
    }

    fun setFlashMode(mode: Int) {
        flashMode = mode
        gl.post { applyFlash() }
    }

    /** Returns whether a real filter (not NONE) is now on. */
    fun setFilter(type: MagiFilterType): Boolean {
        filterType = type
        gl.post { useFilter(type) }
        return type != MagiFilterType.NONE
    }

    fun changeLensFacing(): CameraX.LensFacing {
        lensFacing = if (lensFacing == CameraX.LensFacing.BACK) CameraX.LensFacing.FRONT else CameraX.LensFacing.BACK
        // A closed camera (paused screen) opens on the new lens when the screen resumes.
        gl.post {
            if (camera != null) {
                closeCamera()
                openCamera()
            }
        }
        return lensFacing
    }

    /** Focuses on view point ([x], [y]); [done] runs on the main thread when focusing ends. */
    fun focus(x: Float, y: Float, done: () -> Unit) {
        gl.post {
            val cam = camera
            val p = cam?.parameters
            // Without autofocus (or an open camera) there is nothing to run: focusing ends at once.
            if (cam == null || p == null || Camera.Parameters.FOCUS_MODE_AUTO !in p.supportedFocusModes) {
                main.post { done() }
            } else {
                if (p.maxNumFocusAreas > 0) p.focusAreas = listOf(Camera.Area(focusRect(x, y), 1000))
                p.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                cam.cancelAutoFocus()
                cam.parameters = p
                cam.autoFocus { _, _ -> main.post { done() } }
            }
        }
    }

    /**
     * Takes a photo with the current filter into [mediaDirPath]: full size for capture mode 0,
     * half of each side for 1, with the shutter sound when it is on.
     */
    fun takePhoto(callback: OnSavePhotoCallback) {
        callback.startSave()
        val lowQuality = getCaptureModeType(context) == 1
        val sound = getShutterSound(context)
        gl.post {
            val cam = camera ?: return@post
            // Our click stands in for the camera's; where the camera may not be muted it plays its own.
            val muted = cam.enableShutterSound(false)
            cam.takePicture(Camera.ShutterCallback { if (muted && sound) shutter.play(MediaActionSound.SHUTTER_CLICK) },
                null, Camera.PictureCallback { data, c ->
                    c.startPreview()
                    val shot = capture(data) ?: return@PictureCallback
                    val photo = if (lowQuality) Bitmap.createScaledBitmap(shot, shot.width / 2, shot.height / 2, true) else shot
                    val file = photo.saveBitmap()
                    main.post { callback.saveSuccess(file) }
                })
        }
    }

    /** The JPEG, upright as previewed, through the filter (unfiltered when GL draws nothing); null when it does not decode. */
    private fun capture(data: ByteArray): Bitmap? {
        val jpeg = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val m = Matrix().apply {
            postRotate(sensorOrientation.toFloat())
            if (mirrored) postScale(-1f, 1f)
        }
        val photo = Bitmap.createBitmap(jpeg, 0, 0, jpeg.width, jpeg.height, m, true)
        return filterPhoto(filterType, photo) ?: photo
    }

    private fun openCamera() {
        val facing = if (lensFacing == CameraX.LensFacing.FRONT) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        // Without a lens of that facing nothing opens.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: return
        val cam = Camera.open(id)
        mirrored = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        sensorOrientation = info.orientation
        // The front preview is mirrored, so it turns the other way.
        displayOrientation = if (mirrored) (360 - sensorOrientation) % 360 else sensorOrientation
        val p = cam.parameters
        p.supportedPreviewSizes.filter { it.width <= 1920 }.maxByOrNull { it.width * it.height }
            ?.let { p.setPreviewSize(it.width, it.height) }
        if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in p.supportedFocusModes) {
            p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        cam.parameters = p
        cam.setDisplayOrientation(displayOrientation)
        camera = cam
        applyFlash()
        applyZoom()
        val size = cam.parameters.previewSize
        // Sensors deliver landscape frames; a 90° or 270° turn shows them portrait.
        val turned = displayOrientation % 180 != 0
        previewWidth = if (turned) size.height else size.width
        previewHeight = if (turned) size.width else size.height
        cameraTexture.setDefaultBufferSize(size.width, size.height)
        cam.setPreviewTexture(cameraTexture)
        cam.startPreview()
        useFilter(filterType)
        updateCube()
    }

    private fun closeCamera() {
        camera?.apply {
            stopPreview()
            release()
        }
        camera = null
    }

    private fun release() {
        closeCamera()
        filter.destroy()
        cameraTexture.release()
        GLES20.glDeleteTextures(1, intArrayOf(oesTexture), 0)
        windowSurface?.let { egl.destroySurface(it) }
        egl.destroySurface(idleSurface)
        egl.release()
        shutter.release()
    }

    private fun useFilter(type: MagiFilterType) {
        val old = filter
        filter = createFilter(type, false).apply {
            init()
            if (previewWidth > 0) setTextureSize(previewWidth.toFloat(), previewHeight.toFloat())
        }
        old.destroy()
    }

    private fun applyFlash() {
        val cam = camera ?: return
        val p = cam.parameters
        val mode = arrayOf(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF)[flashMode]
        // A lens without a flash (the front one, mostly) lists no modes.
        if (p.supportedFlashModes?.contains(mode) == true) {
            p.flashMode = mode
            cam.parameters = p
        }
    }

    private fun applyZoom() {
        val cam = camera ?: return
        val p = cam.parameters
        if (!p.isZoomSupported) return
        // zoomRatios run in hundredths from 100 (1x); the first that reaches the level is used.
        val target = (zoomLevel * 100).toInt()
        p.zoom = p.zoomRatios.indexOfFirst { it >= target }.takeIf { it >= 0 } ?: p.maxZoom
        cam.parameters = p
    }

    /** A 200×200 area in the driver's -1000..1000 sensor space around a view point. */
    private fun focusRect(x: Float, y: Float): Rect {
        val m = Matrix()
        m.setScale(if (mirrored) -1f else 1f, 1f)
        m.postRotate(displayOrientation.toFloat())
        m.postScale(viewWidth / 2000f, viewHeight / 2000f)
        m.postTranslate(viewWidth / 2f, viewHeight / 2f)
        m.invert(m)
        val point = floatArrayOf(x, y)
        m.mapPoints(point)
        val cx = point[0].toInt().coerceIn(-900, 900)
        val cy = point[1].toInt().coerceIn(-900, 900)
        return Rect(cx - 100, cy - 100, cx + 100, cy + 100)
    }

    /** Scales the quad so the frame covers the view, centred (the overflow is cropped). */
    private fun updateCube() {
        if (viewWidth == 0 || viewHeight == 0 || previewWidth == 0) return
        val frame = previewWidth.toFloat() / previewHeight
        val view = viewWidth.toFloat() / viewHeight
        val sx = if (frame > view) frame / view else 1f
        val sy = if (frame > view) 1f else view / frame
        cube = createBuffer(FloatArray(8) { CUBE[it] * if (it % 2 == 0) sx else sy })
    }

    private fun drawFrame() {
        // Consumed even with no window to show it, or the camera stops delivering frames.
        cameraTexture.updateTexImage()
        cameraTexture.getTransformMatrix(transform)
        val surface = windowSurface ?: return
        egl.makeCurrent(surface)
        GLES20.glViewport(0, 0, viewWidth, viewHeight)
        filter.drawTexture(oesTexture, transform, cube, texture)
        egl.swap(surface)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        gl.post {
            windowSurface = egl.windowSurface(surface)
            viewWidth = width
            viewHeight = height
            updateCube()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        gl.post {
            viewWidth = width
            viewHeight = height
            updateCube()
        }
    }

    /** The render thread lets go of the surface and releases it; once it has quit, the view does. */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = !gl.post {
        windowSurface?.let {
            egl.makeCurrent(idleSurface)
            egl.destroySurface(it)
        }
        windowSurface = null
        surface.release()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    interface OnSavePhotoCallback {
        fun startSave()
        fun saveSuccess(file: File)
    }

    companion object {
        private const val PREFS = "magi_camera"
        private const val KEY_CAPTURE_MODE = "capture_mode"
        private const val KEY_SHUTTER_SOUND = "shutter_sound"

        /**
         * The app's own photos (created when missing): what the camera saves and the portfolio
         * lists. The app's media folder, which the media store indexes and which needs no permission.
         */
        val mediaDirPath: File
            get() = MagiApplication.context.externalMediaDirs[0].apply { mkdirs() }

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** 0 high (full size), 1 low (half of each side). */
        fun getCaptureModeType(ctx: Context): Int = prefs(ctx).getInt(KEY_CAPTURE_MODE, 0)

        fun setCaptureMode(ctx: Context, mode: Int) = prefs(ctx).edit().putInt(KEY_CAPTURE_MODE, mode).apply()

        fun getShutterSound(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SHUTTER_SOUND, true)

        fun setShutterSound(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(KEY_SHUTTER_SOUND, on).apply()
    }
}
