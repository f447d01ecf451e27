/*
 * Opens MainActivity from its launch intent with SensorCamera shadowing the platform camera, so
 * every capture hands over the JPEG that start() draws into picture. Tests reach CameraFragment's
 * views by id, and its engine and photo list by reflection on private fields. They drive the
 * preview with hand-built touch events and move the main looper's clock to check timed views such
 * as the flash overlay, the zoom group and the focus ring. shoot() links the capture button to the
 * disk: it waits for a new file in the media folder, for the fragment's list to lead with it and
 * for the thumbnail to show it.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.media.MediaActionSound
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaActionSound
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel

/**
 * The camera screen as the launcher opens it, its permissions granted, on the phone's two
 * lenses (see TestSupport.start), whose sensor hands over [picture] as each photo.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraFragmentTest.SensorCamera::class])
class CameraFragmentTest {
    /** The platform camera handing the sensor's JPEG to takePicture's callbacks, as a phone's does. */
    @Implements(Camera::class)
    class SensorCamera : ShadowCamera() {
        /**
         * Robolectric fills this with the Camera the shadow belongs to, so the callback gets the
         * same object the app opened.
         */
        @RealObject
        private lateinit var camera: Camera

        /**
         * Calls the shutter and then the JPEG callback at once on the calling thread; the raw
         * callback is left uncalled.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            shutter?.onShutter()
            // picture must be set before the first capture; start() sets it before the activity
            // opens.
            jpeg?.onPictureTaken(picture, camera)
        }
    }

    companion object {
        /** The sensor's landscape picture, 80x60: red, green above blue, yellow. */
        lateinit var picture: ByteArray
        /**
         * The index sets the place: column i % 2 and row i / 2, so red is top left, green top
         * right, blue bottom left and yellow bottom right.
         */
        val quadrants = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
    }

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Taken from the nav host's child fragment manager; the cast fails if the current destination
     * is not the camera.
     */
    private val fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as CameraFragment
    /**
     * Read again on each access, so it follows the fragment the activity currently shows.
     */
    private val engine get() = field<MagiCameraEngine>("magiCameraEngine")

    @Before
    fun start() {
        // Each quarter is 40x30; for i = 3 the rect runs from (40, 30) to (80, 60). JPEG is lossy
        // even at 100, which is why colours are compared with near().
        picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).let { b ->
            val canvas = Canvas(b)
            quadrants.forEachIndexed { i, c -> canvas.drawRect(i % 2 * 40f, i / 2 * 30f, i % 2 * 40f + 40, i / 2 * 30f + 30, Paint().apply { color = c }) }
            ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
        }
        val app = TestSupport.app
        // With every permission granted, the launch intent opens straight on the camera.
        controller = TestSupport.start(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    /**
     * Reads a private field by name from the fragment shown at the time of the call.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        CameraFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(fragment) as T

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) = TestSupport.click(activity, id)

    /** One touch event on the preview with a pointer at each (x, y) pair. */
    private fun touch(action: Int, vararg xy: Float) {
        // Two floats per pointer: touch(MOVE, 20f, 300f, 240f, 300f) makes two pointers, ids 0 and
        // 1.
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        view<View>(R.id.textureView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun pinch(eachStep: () -> Unit = {}) {
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN or second says the second
        // finger went down.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 20f, 300f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 20f, 300f, 220f, 300f)
        // The second finger moves from 240 to 420 in 19 steps of 10, spreading the fingers from
        // 200 to 400 px apart; eachStep runs after each move.
        for (x in 240..420 step 10) {
            touch(MotionEvent.ACTION_MOVE, 20f, 300f, x.toFloat(), 300f)
            eachStep()
        }
    }

    private fun release() {
        // Lifts the second finger first, then the first; one idle round lets the app answer
        // without moving the clock.
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20f, 300f, 420f, 300f)
        touch(MotionEvent.ACTION_UP, 20f, 300f)
        TestSupport.idle(1)
    }

    /** Takes a photo; returns it as saved, after checking that the camera's list and thumbnail hold it. */
    private fun shoot(): Bitmap {
        // The new photo is the set difference between the folder's files before and after the
        // click.
        val before = MagiCameraEngine.mediaDirPath.listFiles()!!.toSet()
        click(R.id.captureButton)
        var file: File? = null
        // Both must hold: a new file exists and the fragment's list starts with that file's
        // absolute path.
        TestSupport.waitUntil("photo saved") {
            file = (MagiCameraEngine.mediaDirPath.listFiles()!!.toSet() - before).firstOrNull()
            file != null && field<ArrayList<MediaModel>>("photoList").firstOrNull()?.imageUri == file!!.absolutePath
        }
        val photo = BitmapFactory.decodeFile(file!!.path)
        // The thumbnail shows the photo's top left quarter there.
        TestSupport.waitUntil("thumbnail") {
            (view<ImageView>(R.id.galleryView).drawable as? BitmapDrawable)?.bitmap?.let { near(photo.getPixel(0, 0), it.getPixel(it.width / 4, it.height / 4)) } == true
        }
        return photo
    }

    /**
     * Compares the red, green and blue bytes (shifts 16, 8, 0), each within 39, and ignores alpha:
     * 0xFFFF0000 against 0xFFE81010 differs by 23, 16 and 16, so it is near.
     */
    private fun near(expected: Int, actual: Int) = intArrayOf(16, 8, 0).all { Math.abs((expected shr it and 255) - (actual shr it and 255)) < 40 }

    /** The photo's quarters, read left to right, top to bottom. */
    private fun assertQuadrants(expected: List<Int>, photo: Bitmap) = expected.forEachIndexed { i, c ->
        val pixel = photo.getPixel(photo.width / 4 + i % 2 * photo.width / 2, photo.height / 4 + i / 2 * photo.height / 2)
        assertTrue("quarter $i: %08x".format(pixel), near(c, pixel))
    }

    @Test
    fun shutterFlashesAndSavesTheSensorPictureUprightThenBackGoesHomeAfterTheAd() {
        val (red, green, blue, yellow) = quadrants
        val photo = shoot()
        // The back sensor is turned 90°: the landscape picture stands upright, turned clockwise.
        assertEquals(listOf(60, 80), listOf(photo.width, photo.height))
        // Turned clockwise, the new top left is the old bottom left (blue), top right is red,
        // bottom left yellow and bottom right green.
        assertQuadrants(listOf(blue, red, yellow, green), photo)
        // At 100 ms the preview's cover is white; by 150 ms it has no background.
        TestSupport.later(100)
        assertEquals(Color.WHITE, (view<View>(R.id.textureForeground).background as ColorDrawable).color)
        TestSupport.later(50)
        assertEquals(null, view<View>(R.id.textureForeground).background)

        // Leaving the camera opens an interstitial, which must be closed before home becomes the
        // destination.
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.closeInterstitial(activity)
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
        // The camera again, left before the phone's photos have loaded; its thumbnail previews none meanwhile.
        TestSupport.addDevicePhoto("Camera", 1_600_000_000_000L)
        // Inside this block the media store holds the app's background queries, so the preview
        // opened from the thumbnail lists no photos; activity.onBackPressed closes it and the
        // dispatcher's back leaves the camera through a second ad.
        TestSupport.slowMediaStore {
            TestSupport.click(activity, R.id.cameraButton)
            TestSupport.settle()
            click(R.id.galleryView)
            TestSupport.closeInterstitial(activity)
            assertEquals(0, TestSupport.preview(activity)!!.photoList.size)
            activity.onBackPressed()
            TestSupport.settle()
            activity.onBackPressedDispatcher.onBackPressed()
            TestSupport.closeInterstitial(activity)
        }
        // Once the store answers and the clock settles, the app is still on home.
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
    }

    @Test
    fun flashModesSetEngineIconAndTip() {
        // The flash button swaps the top actions for the flash choices; 200 ms lets that change
        // finish.
        click(R.id.flashView)
        TestSupport.later(200)
        assertEquals(View.GONE, view<View>(R.id.topActionGroup).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.flashGroup).visibility)
        click(R.id.flashOn)
        TestSupport.later(200)
        // "On" sets the engine's flash mode to 1, marks only its own button active and shows the
        // tip.
        assertEquals(1, engine.flashMode)
        assertTrue(view<View>(R.id.flashOn).isActivated)
        assertFalse(view<View>(R.id.flashOff).isActivated)
        assertEquals(R.drawable.ic_flash_on, shadowOf(view<ImageView>(R.id.flashView).drawable).createdFromResId)
        assertEquals(View.VISIBLE, view<View>(R.id.flashTipView).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.topActionGroup).visibility)

        // The front lens hides the flash button and its tip; back on the rear lens both return, so
        // the chosen mode is kept.
        click(R.id.facingView)
        assertEquals(View.GONE, view<View>(R.id.flashView).visibility)
        assertEquals(View.GONE, view<View>(R.id.flashTipView).visibility)
        click(R.id.facingView)
        assertEquals(View.VISIBLE, view<View>(R.id.flashView).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.flashTipView).visibility)

        click(R.id.flashView)
        TestSupport.later(200)
        click(R.id.flashAuto)
        // "Auto" sets mode 0 and hides the tip.
        assertEquals(0, engine.flashMode)
        assertEquals(View.GONE, view<View>(R.id.flashTipView).visibility)
        assertEquals(R.drawable.ic_flash_auto, shadowOf(view<ImageView>(R.id.flashView).drawable).createdFromResId)
    }

    @Test
    fun lensSwitchReopensTheOtherCameraAndReportsIt() {
        click(R.id.facingView)
        // Camera ids match the facing constants here because TestSupport.start registers the back
        // lens as id 0 and the front lens as id 1.
        TestSupport.waitUntil("front camera open") { ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT }
        click(R.id.facingView)
        TestSupport.waitUntil("back camera open") { ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK }
        // One event per switch, in the order the switches were made.
        assertEquals(listOf("{to=front}", "{to=back}"), TestSupport.events("camera_shift_cam"))
    }

    @Test
    fun zoomSeekBarAndPinchSetTheLevel() {
        val seekBar = view<SeekBar>(R.id.zoomSeekBar)
        assertEquals(30, seekBar.max)
        // Progress 15 of max 30 reads as 2.5x, both in the engine and on the label.
        seekBar.progress = 15
        assertEquals(2.5f, engine.zoomLevel)
        assertEquals("2.5x", view<TextView>(R.id.zoomLevel).text.toString())

        // Reset to the lowest level so the pinch must raise the level above 1.
        seekBar.progress = 0
        // Each pinch step shows the level the engine is at.
        pinch { assertEquals("${engine.zoomLevel}x", view<TextView>(R.id.zoomLevel).text.toString()) }
        assertEquals(View.VISIBLE, view<View>(R.id.zoomGroup).visibility)
        assertTrue(engine.zoomLevel > 1f)
        release()
        // 400 ms after both fingers lift, the zoom group hides again.
        TestSupport.later(400)
        assertEquals(View.GONE, view<View>(R.id.zoomGroup).visibility)
    }

    @Test
    fun pinchStopsAtMaxZoomAndStaysHiddenWhileFiltersAreOpen() {
        click(R.id.filterView)
        // Eight outward pinches go past the top and stop at the engine's maximum; with the filter
        // panel open, the zoom group stays hidden throughout.
        repeat(8) { pinch(); release() }
        assertEquals(engine.maxZoomLevel, engine.zoomLevel)
        assertEquals(View.GONE, view<View>(R.id.zoomGroup).visibility)
    }

    @Test
    fun tapShowsFocusRingAtThePointThenHidesIt() {
        // A tap at (100, 200) centres the ring there: x = 100 - width / 2, y = 200 - height / 2.
        touch(MotionEvent.ACTION_DOWN, 100f, 200f)
        touch(MotionEvent.ACTION_UP, 100f, 200f)
        val ring = view<ImageView>(R.id.focusImage)
        assertEquals(View.VISIBLE, ring.visibility)
        assertEquals(100f - ring.width / 2f, ring.x)
        assertEquals(200f - ring.height / 2f, ring.y)
        // The device's autofocus run ends; the shadow camera waits for the test to say so.
        val camera = MagiCameraEngine::class.java.getDeclaredField("camera").apply { isAccessible = true }
        // Waits until the engine holds a camera that has asked for autofocus, then reports the run
        // as succeeded.
        TestSupport.waitUntil("autofocus started") { (camera.get(engine) as Camera?)?.let { shadowOf(it).hasRequestedAutoFocus() } == true }
        (camera.get(engine) as Camera).let { shadowOf(it).invokeAutoFocusCallback(true, it) }
        TestSupport.idle(1)
        // The ring stays after focusing and hides once 1000 ms have passed.
        assertEquals(View.VISIBLE, ring.visibility)
        TestSupport.later(1000)
        assertEquals(View.GONE, ring.visibility)
    }

    @Test
    fun filterPanelSetsAndClearsTheFilter() {
        click(R.id.filterView)
        assertEquals(View.VISIBLE, view<View>(R.id.filtersGroup).visibility)
        val recycler = view<RecyclerView>(R.id.filterRecycler)
        // Scrolling first lays out position 5, because findViewHolderForAdapterPosition returns
        // null for items not laid out.
        recycler.scrollToPosition(6)
        TestSupport.idle(1)
        recycler.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        assertTrue(view<View>(R.id.filterView).isActivated)
        assertEquals("Fairytale", view<TextView>(R.id.filterName).text.toString())
        recycler.scrollToPosition(MagiFilterAdapter.START_POSITION)
        TestSupport.idle(1)
        // The item at START_POSITION is "Original": it clears the filter and deactivates the
        // filter button.
        recycler.findViewHolderForAdapterPosition(MagiFilterAdapter.START_POSITION)!!.itemView.performClick()
        assertFalse(view<View>(R.id.filterView).isActivated)
        assertEquals("Original", view<TextView>(R.id.filterName).text.toString())
        click(R.id.filterView)
        assertEquals(View.GONE, view<View>(R.id.filtersGroup).visibility)
    }

    @Test
    fun lowQualityAndNoShutterSoundFromSettingsThenTheFrontLensMirrors() {
        val (red, green, blue, yellow) = quadrants
        // A lambda, so each call reads the current play count rather than the count at this line.
        val plays = { ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK) }
        shoot()
        assertEquals(1, plays())
        // Capture mode 1 halves the photo to 30x40 and keeps its turn; with the shutter sound off,
        // the play count stays at 1.
        MagiCameraEngine.setCaptureMode(activity, 1)
        MagiCameraEngine.setShutterSound(activity, false)
        val low = shoot()
        assertEquals(1, plays())
        assertEquals(listOf(30, 40), listOf(low.width, low.height))
        assertQuadrants(listOf(blue, red, yellow, green), low)
        // The front sensor is turned 270° and the photo is mirrored, as its preview.
        click(R.id.facingView)
        // Turned 270° clockwise the quarters read green, yellow, red, blue; mirrored left to right
        // they become yellow, green, blue, red.
        assertQuadrants(listOf(yellow, green, blue, red), shoot())
    }
}
