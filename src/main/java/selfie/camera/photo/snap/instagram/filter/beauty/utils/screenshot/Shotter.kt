/*
 * Captures one screen frame through a MediaProjection built from the consent result, mirroring the
 * display into a single-image RGBA ImageReader, then writes it to a timestamped JPEG-named file.
 * startScreenShot creates the virtual display, waits 800 ms on the main thread, and takes the
 * latest frame or else the next one to arrive. Saving runs on the IO dispatcher; only afterwards
 * are the display and projection released and the listener given the file, so the projection is
 * stopped after the first saved frame.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Environment
import android.os.Handler
import android.os.Looper

import java.io.File

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasPermission
import selfie.camera.photo.snap.instagram.filter.beauty.utils.saveBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getScreenHeight
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getScreenWidth

class Shotter(reqCode: Int, data: Intent) {

    companion object {
        /**
         * Recomputed on each access: the DCIM Screenshots folder when write permission is held,
         * created if absent without checking mkdir's result, otherwise the app's first external
         * media directory.
         */
        val screenshotsDirPath: File
            get() {
                return if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    val screenshots = File(pictures, "Screenshots/")
                    if (screenshots.exists()) {
                        screenshots
                    } else {
                        screenshots.mkdir()
                        screenshots
                    }
                } else {
                    MagiApplication.context.externalMediaDirs[0]
                }
            }

        /**
         * Built from the current millisecond time, so two shots in the same millisecond get the
         * same name.
         */
        val screenshotFileName: String
            get() = "Screenshot_" + System.currentTimeMillis() + ".jpg"
    }

    private val mMediaProjection: MediaProjection
    /**
     * Holds at most one image at a time (maxImages 1), so a frame must be closed before another
     * can be acquired.
     */
    private val mImageReader: ImageReader
    private var mOnShotListener: OnShotListener? = null
    private var mVirtualDisplay: VirtualDisplay? = null

    private val mediaProjectionManager: MediaProjectionManager
        get() = MagiApplication.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    init {

        //初始化参数
        // reqCode and data are the result of the screen capture consent intent.
        mMediaProjection = mediaProjectionManager.getMediaProjection(reqCode, data)
        //获取屏幕参数，初始化mImageReader
        mImageReader = ImageReader.newInstance(getScreenWidth(), getScreenHeight(), PixelFormat.RGBA_8888, 1)
    }

    private fun virtualDisplay() {
        // Mirrors the screen at its pixel size and system density into the reader's surface, with
        // no callback or handler.
        this.mVirtualDisplay = this.mMediaProjection.createVirtualDisplay("screen-mirror",
                getScreenWidth(), getScreenHeight(), Resources.getSystem().displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.mImageReader.surface, null, null)
    }

    fun startScreenShot(onShotListener: OnShotListener?) {
        this.mOnShotListener = onShotListener
        virtualDisplay()
        // The runnable runs on the main looper 800 ms after the display is created, then polls the
        // reader once.
        Handler(Looper.getMainLooper()).postDelayed({
            val image = mImageReader.acquireLatestImage()
            // With no frame yet, the first one the reader gets is taken.
            if (image != null) handelScreenImage(image)
            else mImageReader.setOnImageAvailableListener({ reader ->
                reader.setOnImageAvailableListener(null, null)
                handelScreenImage(reader.acquireLatestImage())
            }, null)
        }, 800)
    }


    /**
     * 处理获取的图片
     */
    private fun handelScreenImage(image: Image): Job = GlobalScope.launch(Dispatchers.Main) {
        // Suspends on the main thread until the IO save finishes, so the release and callback
        // below happen only after the file is written.
        val file = saveImageBitmapAsync(image).await()

        mVirtualDisplay?.release()
        mMediaProjection.stop()

        mOnShotListener?.onFinish(file)
    }

    private fun saveImageBitmapAsync(image: Image): Deferred<File> = GlobalScope.async(Dispatchers.IO) {
        saveImageBitmap(image)
    }

    /**
     * 保存截图为文件
     */
    private fun saveImageBitmap(image: Image): File {
        val width = image.width
        val height = image.height
        val planes = image.planes
        val buffer = planes[0].buffer
        //每个像素的间距
        val pixelStride = planes[0].pixelStride
        //总的间距
        val rowStride = planes[0].rowStride
        // Worked example: width 1080, pixelStride 4, rowStride 4352 gives rowPadding 32 bytes. The
        // bitmap is then 1080 + 8 = 1088 pixels wide, so each bitmap row lines up with one buffer
        // row.
        val rowPadding = rowStride - pixelStride * width
        //创建原图大小，可能会带有无像素的空白（原图大小=实际Bitmap+空白）
        val bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
        //把buffer里面的图像数据复制到Bitmap中，复制的大小等于buffer大小，正好就等于屏幕截图后的内容
        bitmap.copyPixelsFromBuffer(buffer)
        //裁剪掉空白进行后续处理
        val croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height)
        // Closing here, after the pixels are copied, frees the reader's only slot.
        image.close() //注意一定要关闭，不然会内存溢出
        return croppedBitmap.saveBitmap(screenshotsDirPath, screenshotFileName, true)
    }


    interface OnShotListener {
        /**
         * Called on the main dispatcher with the saved file once capture and release are done.
         */
        fun onFinish(file: File)
    }
}
