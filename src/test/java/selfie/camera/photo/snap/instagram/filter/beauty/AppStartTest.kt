/*
 * Robolectric tests of the application's start-up and MainActivity's first navigation. They use
 * TestSupport to start activities, read the current destination, idle the main looper and read the
 * logged events.
 */
package selfie.camera.photo.snap.instagram.filter.beauty

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService

/** The application's start and MainActivity's routing. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsItsServicesAndTheLauncherOrNotificationOpensCameraAboveHome() {
        val app = TestSupport.app
        // The application's start must have launched NotificationService as the next started
        // service.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val controller = TestSupport.start(MainActivity::class.java)
        val activity = controller.get()
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
        // Home must sit directly under the camera on the back stack, so going back from the camera
        // lands on home.
        assertEquals(R.id.homeFragment, TestSupport.nav(activity).previousBackStackEntry!!.destination.id)
        // The notification's camera button while the app is open: the singleTask activity gets the intent.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.FROM, MainActivity.FROM_NOTIFICATION))
        // Lets the new intent be handled before the events are read.
        TestSupport.idle()
        // One camera_pv event for each camera opening, tagged by its source: first the launcher
        // start, then the notification intent.
        assertEquals(listOf("{from=icon}", "{from=notification}"), TestSupport.events("camera_pv"))
    }

    @Test
    fun withoutPermissionsStaysOnHomeAndAsksForThemThenAGrantOpensTheCamera() {
        val activity = TestSupport.start(MainActivity::class.java, granted = false).get()
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
        // Without the grant, the activity must have asked for CAMERA among its permissions.
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Granting the request must move navigation on to the camera.
        TestSupport.answerPermissions(activity, true)
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
    }
}
