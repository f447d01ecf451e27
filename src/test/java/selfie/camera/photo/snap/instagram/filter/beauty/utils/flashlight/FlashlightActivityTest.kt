/*
 * Tests the flashlight activity opened through the notification tools' flashlight button. A shadow
 * CameraManager holds one camera, id "0", with a flash, and torch reads its torch mode. Before
 * each test the camera is registered and the light is switched off, because its state outlives a
 * test. open() starts the activity from the notification button's intent, with or without the
 * camera permission. settle() runs pending services and advances 300 ms, and every check follows
 * it. The tests cover the switch, the ad and glow opacity, the notification icon, back, leaving
 * with the light on and a denied permission.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport.app
import selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight.service.FlashLightService

/** The flashlight, opened from the notification tools. */
@RunWith(RobolectricTestRunner::class)
class FlashlightActivityTest {
    /**
     * A getter, so each read asks the shadow for camera "0"'s current torch mode.
     */
    private val torch get() = shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0")

    @Before
    fun addCameraAndStartApp() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // FLASH_INFO_AVAILABLE is set to true, so camera "0" reports a flash.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        FlashLightService.switchLight(app, false) // the light's state outlives a test
        TestSupport.runServices()
    }

    /** Opens the flashlight from the notification's button, as a user does, with the camera permission [granted] or not. */
    private fun open(granted: Boolean = true): ActivityController<FlashlightActivity> {
        // clickNotificationButton gives the intent the notification's flashlight button sends.
        val controller = TestSupport.start(FlashlightActivity::class.java, TestSupport.clickNotificationButton(R.id.tools_flashlight), granted)
        settle()
        return controller
    }

    private fun settle() {
        TestSupport.runServices()
        TestSupport.later(300)
    }

    private fun adAlpha(activity: FlashlightActivity) = activity.findViewById<View>(R.id.ll_native_ad_container).alpha

    @Test
    fun openingTurnsTheLightOnAndTheSwitchTogglesIt() {
        val activity = open().get()
        assertTrue(torch)
        // The native ad is fully transparent while the light is on.
        assertEquals(0f, adAlpha(activity))
        val icon = TestSupport.notificationView().findViewById<TextView>(R.id.tools_flashlight).compoundDrawables[1]
        // Index 1 of compoundDrawables is the top drawable; it must be the active flashlight icon
        // while the light is on.
        assertEquals(R.drawable.ic_tools_flashlight_active, shadowOf(icon).createdFromResId)
        activity.findViewById<View>(R.id.img_flash_switch).performClick()
        settle()
        assertFalse(torch)
        assertEquals(1f, adAlpha(activity)) // the ad shows while the light is off
        assertEquals(0f, activity.findViewById<View>(R.id.img_flash_light).alpha)
        activity.findViewById<View>(R.id.img_flash_switch).performClick()
        settle()
        assertTrue(torch)
        assertEquals(1f, activity.findViewById<View>(R.id.img_flash_light).alpha) // the glow shows again
    }

    @Test
    fun backTurnsTheLightOffFirstThenLeavesAndStopsTheService() {
        val controller = open()
        controller.get().onBackPressed()
        settle()
        assertFalse(torch)
        // The first back only switches the light off and leaves the activity running.
        assertFalse(controller.get().isFinishing)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        settle()
        // After the activity is destroyed with the light off, the service is gone.
        assertNull(TestSupport.service(FlashLightService::class.java))
    }

    @Test
    fun leavingWithTheLightOnKeepsTheTorchOn() {
        open().pause().stop().destroy()
        settle()
        // Destroying the activity with the light still on leaves the torch on and the service
        // running.
        assertTrue(torch)
        assertNotNull(TestSupport.service(FlashLightService::class.java))
    }

    @Test
    fun withoutPermissionItAsksAndADenialClosesIt() {
        val activity = open(granted = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        // Without the permission the activity asks for CAMERA, and a denial finishes it with the
        // torch still off.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        TestSupport.answerPermissions(activity, false)
        assertTrue(activity.isFinishing)
        assertFalse(torch)
    }
}
