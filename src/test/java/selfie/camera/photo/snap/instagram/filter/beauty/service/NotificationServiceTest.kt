/*
 * Drives NotificationService through TestSupport, which only records started and stopped services
 * until runServices creates, starts or destroys them. Each test therefore follows a start, update,
 * close or stopService call with another runServices before reading the service's foreground
 * notification, its channel or the activities its buttons start. Screenshot counting is read from
 * the analytics log through TestSupport.events, so a count is the number of "screenshots_take"
 * lines logged so far in the test.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.service

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore.Images.Media
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import selfie.camera.photo.snap.instagram.filter.beauty.EditActivity
import selfie.camera.photo.snap.instagram.filter.beauty.GalleryActivity
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport.app
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport.clickNotificationButton
import selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight.FlashlightActivity
import selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot.ScreenShotActivity

/** The notification tools and the screenshot counting of NotificationService. */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    /**
     * Looked up on each read from the current test's application, since Robolectric builds a new
     * application for every test.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Runs the services the application's start asked for; without it service(NotificationService)
     * finds nothing and lastForegroundNotification cannot be read.
     */
    @Before
    fun startApp() = TestSupport.runServices() // what MagiApplication started

    @Test
    fun appStartShowsSilentToolsWhoseButtonsOpenTheirPages() {
        val n = shadowOf(TestSupport.service(NotificationService::class.java)).lastForegroundNotification
        val channel = manager.getNotificationChannel(n.channelId)
        // A silent channel has no sound and a vibration pattern of zeros only.
        assertNull(channel.sound)
        assertTrue(channel.vibrationPattern.all { it == 0L })
        // Each clickNotificationButton inflates a fresh copy of the notification, taps the button
        // and takes the next started activity, so each assert reads the intent of that one button.
        val camera = clickNotificationButton(R.id.tools_camera)
        assertEquals(MainActivity::class.java.name, camera.component!!.className)
        assertEquals(MainActivity.FROM_NOTIFICATION, camera.getIntExtra(MainActivity.FROM, 0))
        assertEquals(GalleryActivity::class.java.name, clickNotificationButton(R.id.tools_photos).component!!.className)
        assertEquals(EditActivity::class.java.name, clickNotificationButton(R.id.tools_edit).component!!.className)
        assertEquals(ScreenShotActivity::class.java.name, clickNotificationButton(R.id.tools_screenshot).component!!.className)
        assertEquals(FlashlightActivity::class.java.name, clickNotificationButton(R.id.tools_flashlight).component!!.className)
    }

    @Test
    fun closeRemovesItAndWithTheSettingOffUpdateShowsNothing() {
        // runServices applies what close requested; afterwards the notification manager must hold
        // no notification at all.
        NotificationService.close(app)
        TestSupport.runServices()
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // With the tools setting off, update must not request the service, so no started service
        // is left to take.
        NotificationService.setNotificationTools(app, false)
        NotificationService.update(app)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun toolsSwitchedOnAfterTheServiceStartedWithThemOffShowOnTheirChannel() {
        // Deleting the channel and stopping the service first means a channel found at the end was
        // made when the tools were switched on, not left from the app's start.
        manager.deleteNotificationChannel(NotificationService.CHANNEL_ID)
        app.stopService(Intent(app, NotificationService::class.java))
        TestSupport.runServices()
        NotificationService.setNotificationTools(app, false)
        NotificationService.start(app)
        TestSupport.runServices()
        NotificationService.setNotificationTools(app, true)
        NotificationService.update(app)
        TestSupport.runServices()
        val n = shadowOf(TestSupport.service(NotificationService::class.java)).lastForegroundNotification
        assertNotNull(manager.getNotificationChannel(n.channelId))
    }

    /** Adds an image [ageSeconds] old to the media store and notifies its observers, as a device's store does. */
    private fun addImage(dir: String, name: String, ageSeconds: Long = 0) {
        // Inserts the image, then sets DATE_ADDED in a second step; DATE_ADDED is in seconds, so
        // ageSeconds 3600 dates it an hour back.
        val values = ContentValues()
        values.put(Media.RELATIVE_PATH, dir)
        values.put(Media.DISPLAY_NAME, name)
        values.put(Media.MIME_TYPE, "image/png")
        val uri = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values)!!
        values.clear()
        values.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000 - ageSeconds)
        app.contentResolver.update(uri, values, null, null)
        // Observers are told by hand, and two idle rounds let the service's observer run before
        // the caller counts events.
        app.contentResolver.notifyChange(uri, null)
        TestSupport.idle(2)
    }

    /** The name holds no screenshot keyword: Robolectric puts the test's name into every image path. */
    @Test
    fun onlyNewShotImagesCountOnceWhileTheServiceRuns() {
        // An hour-old image in the screenshots folder and a fresh camera photo: neither one may
        // count.
        addImage("Pictures/Screenshots/", "old.png", ageSeconds = 3600)
        addImage("DCIM/Camera/", "IMG_1.png")
        assertEquals(0, TestSupport.events("screenshots_take").size)
        addImage("Pictures/", "screen_capture_2.png")
        // A second change notice for the whole collection must not count the same capture again,
        // so the count stays at 1.
        app.contentResolver.notifyChange(Media.EXTERNAL_CONTENT_URI, null)
        TestSupport.idle(2)
        assertEquals(1, TestSupport.events("screenshots_take").size)
        // Once the service is stopped and destroyed, a new screenshot logs nothing more.
        app.stopService(Intent(app, NotificationService::class.java))
        TestSupport.runServices()
        addImage("Pictures/Screenshots/", "Screenshot_3.png")
        assertEquals(1, TestSupport.events("screenshots_take").size)
    }
}
