package selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import java.io.File

/**
 * The notification's screenshot button: asks for screen capture consent, then takes one shot with
 * [Shotter] (saved in [Shotter.screenshotsDirPath]) and finishes. A refusal just finishes.
 * Has no UI of its own, so the manifest gives it a translucent theme.
 */
class ScreenShotActivity : Activity() {

    companion object {
        private const val CAPTURE_REQUEST = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != CAPTURE_REQUEST) return
        if (resultCode != RESULT_OK || data == null) {
            finish()
            return
        }
        Shotter(resultCode, data).startScreenShot(object : Shotter.OnShotListener {
            override fun onFinish(file: File) {
                StatisticalWrapper.OtherEvent.notificationScreenshots()
                finish()
            }
        })
    }
}
