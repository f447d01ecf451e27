/*
 * Follows the notification tools' screenshot button to ScreenShotActivity, which starts the system
 * screen-capture consent screen for a result. The started intent is compared with
 * MediaProjectionManager.createScreenCaptureIntent using filterEquals, which ignores extras. A
 * RESULT_CANCELED answer must then finish the activity.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot

import android.app.Activity
import android.media.projection.MediaProjectionManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport.app

/** The screenshot from the notification tools. The capture itself needs a media projection, which the host lacks: this runs to the consent request. */
@RunWith(RobolectricTestRunner::class)
class ScreenShotActivityTest {
    @Test
    fun theNotificationButtonAsksForConsentAndARefusalFinishes() {
        // Services run first, so the notification exists before its button's intent is built.
        TestSupport.runServices()
        val intent = TestSupport.clickNotificationButton(R.id.tools_screenshot)
        val activity = TestSupport.start(ScreenShotActivity::class.java, intent).get()
        val request = shadowOf(activity).nextStartedActivityForResult
        val consent = app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()
        assertTrue(consent.filterEquals(request.intent))
        // While consent is pending the activity stays open.
        assertFalse(activity.isFinishing)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }
}
