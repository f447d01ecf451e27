package selfie.camera.photo.snap.instagram.filter.beauty

import android.Manifest
import android.content.Intent
import android.util.Log
import com.amber.lib.statistical.EventAble
import com.amberweather.sdk.amberadsdk.AmberAdSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService

/** Issue 2, job 1: the application's start and MainActivity's routing. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private fun events(name: String) = ShadowLog.getLogsForTag(EventAble.TAG).map { it.msg }.filter { " $name " in it }

    @Test
    fun applicationStartsAnalyticsAdsCrashReportAndNotificationService() {
        val app = TestSupport.app
        assertEquals(AdWrapper.APP_ID, AmberAdSdk.getInstance().appId)
        assertTrue(ShadowLog.getLogsForTag("CrashReport").any { it.type == Log.INFO })
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun launcherWithPermissionsOpensCameraAboveHome() {
        TestSupport.grantAll()
        val activity = TestSupport.start(MainActivity::class.java).get()
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
        assertEquals(R.id.homeFragment, TestSupport.nav(activity).previousBackStackEntry!!.destination.id)
        // Each of the four sinks gets the camera page view with its origin.
        assertEquals(4, events("camera_pv").count { it.endsWith("{from=icon}") })
    }

    @Test
    fun notificationLaunchReportsItsOrigin() {
        TestSupport.grantAll()
        val intent = Intent(TestSupport.app, MainActivity::class.java).putExtra(MainActivity.FROM, MainActivity.FROM_NOTIFICATION)
        TestSupport.start(MainActivity::class.java, intent)
        assertEquals(4, events("camera_pv").count { it.endsWith("{from=notification}") })
    }

    @Test
    fun withoutPermissionsStaysOnHomeAndAsksForThem() {
        TestSupport.denyAll()
        val activity = TestSupport.start(MainActivity::class.java).get()
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
    }
}
