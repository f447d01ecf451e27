/*
 * Checks the settings screens reached from home's settings button: photo quality, the sound and
 * notification switches, clear cache, and the rate and about links. Each test navigates by
 * clicking through TestSupport. It asserts on view state, on settings read back through
 * MagiCameraEngine and NotificationService, on the notification manager's shadow, and on toasts
 * and started activities. Links resolve only for intents registered with handleViews, so each link
 * test can check both the case with no handler and the case with one.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.setting

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService

/** Settings, photo quality and about, reached from home. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * JUnit builds a new instance for each test, so every test starts on a freshly opened settings
     * screen.
     */
    private val activity = TestSupport.startOnHome().also { TestSupport.click(it, R.id.settingsButton) }

    private fun click(id: Int) = TestSupport.click(activity, id)

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Lets the package manager answer a view intent for [url], as a browser or store would. */
    private fun handleViews(url: String) {
        // Only an intent equal to this one, same action and URI, gets the registered ResolveInfo;
        // any other view intent still finds no handler.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" }
        })
    }

    @Test
    fun photoQualityIsCheckedAndKept() {
        click(R.id.qualityView)
        assertEquals(R.id.photoQualityFragment, TestSupport.destination(activity))
        click(R.id.lowView)
        // Choosing low shows only the low check mark and stores capture mode 1; high stores 0.
        assertEquals(listOf(true, false), listOf(shown(R.id.lowCheckView), shown(R.id.highCheckView)))
        assertEquals(1, MagiCameraEngine.getCaptureModeType(activity))
        // Back and in again: the stored mode picks the check mark.
        click(R.id.backView)
        click(R.id.qualityView)
        // The check mark comes from the stored mode, so it survives leaving and reopening the
        // screen.
        assertEquals(listOf(true, false), listOf(shown(R.id.lowCheckView), shown(R.id.highCheckView)))
        click(R.id.highView)
        assertEquals(0, MagiCameraEngine.getCaptureModeType(activity))
    }

    @Test
    fun switchesStoreTheirSettingsAndTheNotificationFollows() {
        click(R.id.soundView)
        // After one click both the switch and the stored shutter sound read off.
        assertFalse(activity.findViewById<Switch>(R.id.soundSwitch).isChecked)
        assertFalse(MagiCameraEngine.getShutterSound(activity))

        val shade = shadowOf(activity.getSystemService(NotificationManager::class.java))
        click(R.id.notificationSwitch)
        // The service runs before the shade is read, so the switch's change has reached the
        // notification.
        TestSupport.runServices()
        assertFalse(NotificationService.isNotificationToolsShow(activity))
        assertEquals(0, shade.allNotifications.size)
        // Turning the bar off posts no notification and records exactly one notification_bar_close
        // event.
        assertEquals(1, TestSupport.events("notification_bar_close").size)
        click(R.id.notificationSwitch)
        TestSupport.runServices()
        // Switching it back on posts exactly one notification again.
        assertEquals(1, shade.allNotifications.size)
    }

    @Test
    fun clearCacheToastsAfterHalfASecond() {
        click(R.id.clearCacheView)
        // No toast right after the click; it appears only once 500 ms have passed.
        assertNull(ShadowToast.getTextOfLatestToast())
        TestSupport.later(500)
        assertEquals(activity.getString(R.string.setting_clear_cache_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun likeUsAndAboutLinksOpenOnlyWhenSomethingHandlesThem() {
        click(R.id.likeUsView)
        // With no handler registered the rate link starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
        handleViews("https://play.google.com/store/apps/details?id=${activity.packageName}")
        click(R.id.likeUsView)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        click(R.id.aboutView)
        assertEquals(R.id.aboutFragment, TestSupport.destination(activity))
        // The about page shows the app's version text.
        assertEquals("Version 1.0.7", activity.findViewById<TextView>(R.id.appVersion).text.toString())
        handleViews("https://app.example/terms")
        click(R.id.termsView)
        assertEquals("https://app.example/terms", shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.privacyView)
        // Only the terms URL was registered, so the privacy link starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
