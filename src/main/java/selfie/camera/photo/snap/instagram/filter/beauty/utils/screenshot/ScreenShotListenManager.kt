package selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store's images and reports each new image whose path or name marks it as a
 * screenshot and that was added just now.
 */
class ScreenShotListenManager private constructor(private val context: Context) {

    companion object {
        /** How old (in seconds) a new image may be to count as taken just now. */
        private const val MAX_AGE_SECONDS = 10L

        private val KEYWORDS = arrayOf(
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
        )

        @JvmStatic
        fun newInstance(context: Context) = ScreenShotListenManager(context)
    }

    interface OnScreenShotListener {
        fun onShot(imagePath: String)
    }

    private var listener: OnScreenShotListener? = null
    private var lastPath: String? = null

    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            checkNewest()
        }
    }

    fun setListener(listener: OnScreenShotListener) {
        this.listener = listener
    }

    fun startListen() {
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
    }

    fun stopListen() {
        context.contentResolver.unregisterContentObserver(observer)
    }

    /** Reports the newest image added within [MAX_AGE_SECONDS] once, if it is a screenshot. */
    private fun checkNewest() {
        val since = System.currentTimeMillis() / 1000 - MAX_AGE_SECONDS
        val cursor = try {
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME),
                "${MediaStore.Images.Media.DATE_ADDED} >= ?", arrayOf(since.toString()),
                "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media._ID} DESC"
            )
        } catch (e: SecurityException) {
            null // no read permission: other apps' screenshots cannot be seen
        } ?: return
        cursor.use {
            if (!it.moveToFirst()) return
            val path = it.getString(0) ?: it.getString(1) ?: return
            val name = it.getString(1) ?: ""
            val lower = "$path/$name".lowercase()
            if (path != lastPath && KEYWORDS.any { k -> lower.contains(k) }) {
                lastPath = path
                listener?.onShot(path)
            }
        }
    }
}
