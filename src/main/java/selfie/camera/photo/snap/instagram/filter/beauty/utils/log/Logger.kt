/*
 * Wraps Android's Log calls for five levels, each gated on one private flag and wrapping the
 * message in arrow markers. The tag defaults to a fixed name, so callers can pass just the message
 * by name.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.log

import android.util.Log

object Logger {

    private const val LOG_TAG = "MagiCamLog"
    /**
     * All five methods check this flag first; while it is false they write nothing.
     */
    private var OPEN_LOG = false


    /**
     * Send a debug log message
     */
    @JvmStatic
    fun d(tag: String = LOG_TAG, msg: String) {
        if (OPEN_LOG) {
            Log.d(tag, "===> $msg <===")
        }
    }

    /**
     * Send a verbose log message
     */
    @JvmStatic
    fun v(tag: String = LOG_TAG, msg: String) {
        if (OPEN_LOG) {
            Log.v(tag, "===> $msg <===")
        }
    }

    @JvmStatic
    fun i(tag: String = LOG_TAG, msg: String) {
        if (OPEN_LOG) {
            Log.i(tag, "===> $msg <===")
        }
    }

    @JvmStatic
    fun w(tag: String = LOG_TAG, msg: String) {
        if (OPEN_LOG) {
            Log.w(tag, "===> $msg <===")
        }
    }

    @JvmStatic
    fun e(tag: String = LOG_TAG, msg: String) {
        if (OPEN_LOG) {
            Log.e(tag, "===> $msg <===")
        }
    }
}
