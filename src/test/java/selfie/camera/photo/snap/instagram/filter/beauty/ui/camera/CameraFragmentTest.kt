package selfie.camera.photo.snap.instagram.filter.beauty.ui.camera

import android.graphics.BitmapFactory
import android.graphics.Color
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaActionSound
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel

/** Issue 3: the camera screen as the app opens it, MainActivity with its permissions granted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val fragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as CameraFragment
    private val engine get() = field<MagiCameraEngine>("magiCameraEngine")

    @Before
    fun start() {
        controller = TestSupport.start(MainActivity::class.java)
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        CameraFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(fragment) as T

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) = TestSupport.click(activity, id)

    /** One touch event on the preview with a pointer at each (x, y) pair. */
    private fun touch(action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        view<View>(R.id.textureView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun pinch() {
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 20f, 300f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 20f, 300f, 220f, 300f)
        for (x in 240..310 step 10) touch(MotionEvent.ACTION_MOVE, 20f, 300f, x.toFloat(), 300f)
    }

    private fun release() {
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20f, 300f, 310f, 300f)
        touch(MotionEvent.ACTION_UP, 20f, 300f)
        TestSupport.idle(1)
    }

    private fun shoot(): File {
        val before = MagiCameraEngine.mediaDirPath.listFiles()!!.toSet()
        click(R.id.captureButton)
        var file: File? = null
        TestSupport.waitUntil("photo saved") {
            file = (MagiCameraEngine.mediaDirPath.listFiles()!!.toSet() - before).firstOrNull()
            file != null && field<ArrayList<MediaModel>>("photoList").firstOrNull()?.imageUri == file!!.absolutePath
        }
        return file!!
    }

    @Test
    fun shutterFlashesSavesJpegAndShowsItInTheThumbnail() {
        val file = shoot()
        TestSupport.later(100)
        assertEquals(Color.WHITE, (view<View>(R.id.textureForeground).background as ColorDrawable).color)
        TestSupport.later(50)
        assertEquals(null, view<View>(R.id.textureForeground).background)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        assertEquals("image/jpeg", bounds.outMimeType)
        TestSupport.waitUntil("thumbnail") { view<ImageView>(R.id.galleryView).drawable is BitmapDrawable }
    }

    @Test
    fun flashModesSetEngineIconAndTip() {
        click(R.id.flashView)
        TestSupport.later(200)
        assertEquals(View.GONE, view<View>(R.id.topActionGroup).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.flashGroup).visibility)
        click(R.id.flashOn)
        TestSupport.later(200)
        assertEquals(1, engine.flashMode)
        assertTrue(view<View>(R.id.flashOn).isActivated)
        assertFalse(view<View>(R.id.flashOff).isActivated)
        assertEquals(R.drawable.ic_flash_on, shadowOf(view<ImageView>(R.id.flashView).drawable).createdFromResId)
        assertEquals(View.VISIBLE, view<View>(R.id.flashTipView).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.topActionGroup).visibility)

        click(R.id.facingView)
        assertEquals(View.GONE, view<View>(R.id.flashView).visibility)
        assertEquals(View.GONE, view<View>(R.id.flashTipView).visibility)
        click(R.id.facingView)
        assertEquals(View.VISIBLE, view<View>(R.id.flashView).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.flashTipView).visibility)

        click(R.id.flashView)
        TestSupport.later(200)
        click(R.id.flashAuto)
        assertEquals(0, engine.flashMode)
        assertEquals(View.GONE, view<View>(R.id.flashTipView).visibility)
        assertEquals(R.drawable.ic_flash_auto, shadowOf(view<ImageView>(R.id.flashView).drawable).createdFromResId)
    }

    @Test
    fun lensSwitchReopensTheOtherCameraAndReportsIt() {
        click(R.id.facingView)
        TestSupport.waitUntil("front camera open") { ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT }
        click(R.id.facingView)
        TestSupport.waitUntil("back camera open") { ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK }
        assertEquals(listOf("{to=front}", "{to=back}"), TestSupport.events("camera_shift_cam"))
    }

    @Test
    fun zoomSeekBarAndPinchSetTheLevel() {
        val seekBar = view<SeekBar>(R.id.zoomSeekBar)
        assertEquals(30, seekBar.max)
        seekBar.progress = 15
        assertEquals(2.5f, engine.zoomLevel)
        assertEquals("2.5x", view<TextView>(R.id.zoomLevel).text.toString())

        seekBar.progress = 0
        pinch()
        assertEquals(View.VISIBLE, view<View>(R.id.zoomGroup).visibility)
        val shown = view<TextView>(R.id.zoomLevel).text.toString().removeSuffix("x").toFloat()
        assertTrue(shown > 1f)
        assertEquals(((shown - 1) * 10).toInt(), seekBar.progress)
        release()
        TestSupport.later(400)
        assertEquals(View.GONE, view<View>(R.id.zoomGroup).visibility)
    }

    @Test
    fun pinchStopsAtMaxZoomAndStaysHiddenWhileFiltersAreOpen() {
        click(R.id.filterView)
        repeat(8) { pinch(); release() }
        assertEquals(engine.maxZoomLevel, engine.zoomLevel)
        assertEquals(View.GONE, view<View>(R.id.zoomGroup).visibility)
    }

    @Test
    fun tapShowsFocusRingAtThePointThenHidesIt() {
        touch(MotionEvent.ACTION_DOWN, 100f, 200f)
        touch(MotionEvent.ACTION_UP, 100f, 200f)
        val ring = view<ImageView>(R.id.focusImage)
        assertEquals(View.VISIBLE, ring.visibility)
        assertEquals(100f - ring.width / 2f, ring.x)
        assertEquals(200f - ring.height / 2f, ring.y)
        // The device's autofocus run ends; the shadow camera waits for the test to say so.
        val camera = MagiCameraEngine::class.java.getDeclaredField("camera").apply { isAccessible = true }
        TestSupport.waitUntil("autofocus started") { (camera.get(engine) as Camera?)?.let { shadowOf(it).hasRequestedAutoFocus() } == true }
        (camera.get(engine) as Camera).let { shadowOf(it).invokeAutoFocusCallback(true, it) }
        TestSupport.idle(1)
        assertEquals(View.VISIBLE, ring.visibility)
        TestSupport.later(1000)
        assertEquals(View.GONE, ring.visibility)
    }

    @Test
    fun filterPanelSetsAndClearsTheFilter() {
        click(R.id.filterView)
        assertEquals(View.VISIBLE, view<View>(R.id.filtersGroup).visibility)
        val recycler = view<RecyclerView>(R.id.filterRecycler)
        recycler.scrollToPosition(6)
        TestSupport.idle(1)
        recycler.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        assertTrue(view<View>(R.id.filterView).isActivated)
        assertEquals("Fairytale", view<TextView>(R.id.filterName).text.toString())
        recycler.scrollToPosition(MagiFilterAdapter.START_POSITION)
        TestSupport.idle(1)
        recycler.findViewHolderForAdapterPosition(MagiFilterAdapter.START_POSITION)!!.itemView.performClick()
        assertFalse(view<View>(R.id.filterView).isActivated)
        assertEquals("Original", view<TextView>(R.id.filterName).text.toString())
        click(R.id.filterView)
        assertEquals(View.GONE, view<View>(R.id.filtersGroup).visibility)
    }

    @Test
    fun qualityAndShutterSoundFromSettingsApplyToTheNextPhoto() {
        val plays = { ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK) }
        val high = BitmapFactory.decodeFile(shoot().path)
        assertEquals(1, plays())
        MagiCameraEngine.setCaptureMode(activity, 1)
        MagiCameraEngine.setShutterSound(activity, false)
        val low = BitmapFactory.decodeFile(shoot().path)
        assertEquals(1, plays())
        assertEquals(high.width / 2, low.width)
        assertEquals(high.height / 2, low.height)
    }

    @Test
    fun thumbnailOpensPreviewAfterTheAdAndBackGoesHome() {
        val file = shoot()
        click(R.id.galleryView)
        TestSupport.closeInterstitial()
        val preview = TestSupport.preview(activity)!!
        assertEquals(file.absolutePath, preview.photoList.first().imageUri)

        preview.dismiss()
        TestSupport.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.closeInterstitial()
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
    }
}
