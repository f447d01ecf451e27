package selfie.camera.photo.snap.instagram.filter.beauty.ui.setting

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.amber.lib.statistical.EventAble
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService
import java.time.Duration

/** Issue 2, job 3: settings, photo quality and about, reached from home. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val activity: Activity = TestSupport.denyAll().let { TestSupport.start(MainActivity::class.java).get() }.also {
        TestSupport.answerPermissions(it, false)
        it.findViewById<View>(R.id.settingsButton).performClick()
        TestSupport.idle()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        TestSupport.idle()
    }

    /** Lets the package manager answer a view intent for [url], as a browser or store would. */
    private fun handleViews(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "viewer"; name = "Viewer" }
        })
    }

    @Test
    fun photoQualityIsCheckedAndKept() {
        click(R.id.qualityView)
        assertEquals(R.id.photoQualityFragment, TestSupport.destination(activity))
        click(R.id.lowView)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lowCheckView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.highCheckView).visibility)
        assertEquals(1, MagiCameraEngine.getCaptureModeType(activity))
        // Back and in again: the stored mode picks the check mark.
        click(R.id.backView)
        click(R.id.qualityView)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lowCheckView).visibility)
        click(R.id.highView)
        assertEquals(0, MagiCameraEngine.getCaptureModeType(activity))
    }

    @Test
    fun tappingTheShutterSoundRowTogglesAndStoresIt() {
        val switch = activity.findViewById<Switch>(R.id.soundSwitch)
        val before = MagiCameraEngine.getShutterSound(activity)
        assertEquals(before, switch.isChecked)
        click(R.id.soundView)
        assertEquals(!before, switch.isChecked)
        assertEquals(!before, MagiCameraEngine.getShutterSound(activity))
    }

    @Test
    fun notificationToolsSwitchShowsAndClosesTheNotification() {
        val switch = activity.findViewById<Switch>(R.id.notificationSwitch)
        switch.isChecked = false
        TestSupport.idle()
        assertFalse(NotificationService.isNotificationToolsShow(activity))
        assertTrue(ShadowLog.getLogsForTag(EventAble.TAG).any { " notification_bar_close " in it.msg })
        switch.isChecked = true
        TestSupport.idle()
        assertTrue(NotificationService.isNotificationToolsShow(activity))
        val started = shadowOf(TestSupport.app).nextStartedService
        assertEquals(NotificationService::class.java.name, started.component!!.className)
    }

    @Test
    fun clearCacheToastsAfterHalfASecond() {
        click(R.id.clearCacheView)
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(activity.getString(R.string.setting_clear_cache_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun likeUsAndAboutLinksOpenOnlyWhenSomethingHandlesThem() {
        click(R.id.likeUsView)
        assertNull(shadowOf(activity).nextStartedActivity)
        handleViews("https://play.google.com/store/apps/details?id=${activity.packageName}")
        click(R.id.likeUsView)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        click(R.id.aboutView)
        assertEquals(R.id.aboutFragment, TestSupport.destination(activity))
        assertEquals("Version 1.0.7", activity.findViewById<TextView>(R.id.appVersion).text.toString())
        handleViews("https://app.example/terms")
        click(R.id.termsView)
        assertEquals("https://app.example/terms", shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.privacyView)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
