package selfie.camera.photo.snap.instagram.filter.beauty

import android.Manifest
import android.content.Intent
import android.util.Log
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
    @Test
    fun appStartsItsServicesAndTheLauncherOrNotificationOpensCameraAboveHome() {
        val app = TestSupport.app
        assertEquals(AdWrapper.APP_ID, AmberAdSdk.getInstance().appId)
        assertTrue(ShadowLog.getLogsForTag("CrashReport").any { it.type == Log.INFO })
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val activity = TestSupport.start(MainActivity::class.java).get()
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
        assertEquals(R.id.homeFragment, TestSupport.nav(activity).previousBackStackEntry!!.destination.id)
        TestSupport.start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.FROM, MainActivity.FROM_NOTIFICATION))
        assertEquals(listOf("{from=icon}", "{from=notification}"), TestSupport.events("camera_pv"))
    }

    @Test
    fun withoutPermissionsStaysOnHomeAndAsksForThem() {
        val activity = TestSupport.start(MainActivity::class.java, granted = false).get()
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
