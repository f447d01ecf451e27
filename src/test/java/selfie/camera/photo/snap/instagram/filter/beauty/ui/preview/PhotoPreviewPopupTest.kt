package selfie.camera.photo.snap.instagram.filter.beauty.ui.preview

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import selfie.camera.photo.snap.instagram.filter.beauty.GalleryActivity
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.DevicePhotos
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.photoview.PhotoView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.PopupStatus
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhotoPreviewPopupTest {
    private val app get() = TestSupport.app
    private val t0 = 1_600_000_000_000L
    private val hour = 3_600_000L
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        TestSupport.grantAll()
        DevicePhotos.install()
    }

    /** Lets the looper, Glide and the fly-in/out transitions run to their end. */
    private fun settle() = repeat(12) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        TestSupport.idle(2)
    }

    private fun popup() = (activity.window.decorView as ViewGroup).children.filterIsInstance<PhotoPreviewPopup>().singleOrNull()
    private fun <T : View> find(id: Int): T = popup()!!.findViewById(id)
    private fun click(id: Int) = find<View>(id).performClick().also { settle() }
    private fun shown(id: Int) = find<View>(id).visibility == View.VISIBLE

    /** The page in view, and the snapshot that flies between the thumbnail and the full screen. */
    private fun page() = find<ViewGroup>(R.id.photoViewPager).let { p -> p.children.first { it.left == p.scrollX } as PhotoView }
    private fun snapshot() = find<ViewGroup>(R.id.photoViewContainer).children.last() as PhotoView
    private fun windowRect(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.toList() + listOf(v.width, v.height)
    private fun snapshotRect(s: View) = listOf(s.translationX.toInt(), s.translationY.toInt(), s.layoutParams.width, s.layoutParams.height)

    private fun assertLabels(time: Long) {
        assertEquals(SimpleDateFormat("EEEE", Locale.getDefault()).format(time), find<TextView>(R.id.weekText).text.toString())
        assertEquals(SimpleDateFormat("h:mm aa", Locale.getDefault()).format(time), find<TextView>(R.id.timeText).text.toString())
    }

    /** Closes the interstitial the app shows, as the user does with its close button. */
    private fun closeAd() {
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == AmberInterstitialActivity::class.java.name }
        val ad = Robolectric.buildActivity(AmberInterstitialActivity::class.java, intent).setup()
        ad.get().findViewById<View>(android.R.id.closeButton).performClick()
        ad.pause().stop().destroy()
        settle()
    }

    /** The app's start on the camera, then a tap on its gallery thumbnail (the camera's interstitial first). */
    private fun openFromCamera() {
        activity = TestSupport.start(MainActivity::class.java).get()
        settle()
        activity.findViewById<View>(R.id.galleryView).performClick()
        closeAd()
    }

    private fun thumbnail(grid: RecyclerView, file: File): ImageView {
        val index = (grid.adapter as PhotosAdapter).data.indexOfFirst { it.imageUri == file.path }
        return grid.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.thumbnailImage)
    }

    private fun tapThumbnail(file: File): ImageView =
        thumbnail(activity.findViewById(R.id.photosRecycler), file).also { it.performClick(); settle() }

    private fun touch(action: Int, x: Float, y: Float, down: Long) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        .also { activity.window.decorView.dispatchTouchEvent(it) }

    /** A finger moved across the screen in ten steps. */
    private fun swipe(x0: Float, y0: Float, x1: Float, y1: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x0, y0, down)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down)
        }
        touch(MotionEvent.ACTION_UP, x1, y1, down)
        settle()
    }

    private fun tap(then: Long = 1000) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 360f, 640f, down)
        touch(MotionEvent.ACTION_UP, 360f, 640f, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(then))
    }

    @Test
    fun cameraThumbnailOpensTheNewestPhoto() {
        DevicePhotos.add("Camera", t0 - hour)
        DevicePhotos.add("Camera", t0)
        openFromCamera()
        val thumb = activity.findViewById<ImageView>(R.id.galleryView)
        assertEquals(PopupStatus.Show, popup()!!.popupStatus)
        assertLabels(t0)
        assertTrue(shown(R.id.allPhotosView) && shown(R.id.cameraPhotoEdit) && !shown(R.id.editButton))
        // The snapshot flew from the thumbnail to the full screen and gave way to the pager.
        assertEquals(find<View>(R.id.photoViewContainer).width, snapshot().width)
        assertEquals(View.INVISIBLE, snapshot().visibility)
        assertTrue(shown(R.id.photoViewPager) && page().drawable != null && thumb.drawable != null)
    }

    @Test
    fun swipeMovesLabelsAndSourceThumbnailThenBackFliesToIt() {
        val (a, b) = listOf(DevicePhotos.add("Camera", t0 - hour), DevicePhotos.add("Camera", t0))
        activity = TestSupport.start(GalleryActivity::class.java).get()
        settle()
        tapThumbnail(b)
        assertLabels(t0)
        assertTrue(shown(R.id.editButton) && !shown(R.id.allPhotosView) && !shown(R.id.cameraPhotoEdit))
        swipe(600f, 640f, 60f, 640f)
        assertLabels(t0 - hour)
        val snapshot = snapshot()
        activity.onBackPressed()
        settle()
        assertNull(popup())
        assertEquals(windowRect(thumbnail(activity.findViewById(R.id.photosRecycler), a)), snapshotRect(snapshot))
    }

    @Test
    fun shareOffersThePhotoThroughTheFileProvider() {
        val photo = DevicePhotos.add("Camera", t0)
        openFromCamera()
        click(R.id.shareView)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(FileProvider.getUriForFile(app, app.packageName + ".fileProvider", photo), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    private fun confirmDelete() {
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<ViewGroup>(R.id.sheetItems).getChildAt(0).performClick()
        settle()
    }

    @Test
    fun deleteRemovesFileCallsBackAndDropsPageAfterTheInterstitial() {
        val (a, b) = listOf(DevicePhotos.add("Camera", t0 - hour), DevicePhotos.add("Camera", t0))
        activity = TestSupport.start(GalleryActivity::class.java).get()
        settle()
        tapThumbnail(b)
        click(R.id.deleteView)
        confirmDelete()
        assertFalse(b.exists())
        val pager = find<androidx.viewpager.widget.ViewPager>(R.id.photoViewPager)
        assertEquals(2, pager.adapter!!.count)
        closeAd()
        assertEquals(1, pager.adapter!!.count)
        // The gallery's callback listed the photos again: b is gone from the grid.
        assertEquals(listOf(a.path), (activity.findViewById<RecyclerView>(R.id.photosRecycler).adapter as PhotosAdapter).data.filter { it.type == 0 }.map { it.imageUri })
    }

    @Test
    fun deletingTheLastPhotoClosesThePreview() {
        val photo = DevicePhotos.add("Camera", t0)
        openFromCamera()
        click(R.id.deleteView)
        confirmDelete()
        assertFalse(photo.exists())
        assertNull(popup())
    }

    @Test
    fun editOpensTheEditorAndAllPhotosTheGallery() {
        val art = DevicePhotos.jpeg(File(MagiCameraEngine.mediaDirPath, "art.jpg"))
        DevicePhotos.add("Camera", t0)
        // Without the camera permission the app starts on home.
        TestSupport.denyAll()
        activity = TestSupport.start(MainActivity::class.java).get()
        activity.findViewById<View>(R.id.artButton).performClick()
        settle()
        tapThumbnail(art)
        assertTrue(shown(R.id.editButton))
        click(R.id.editButton)
        assertNull(popup())
        assertEquals(R.id.editFragment, TestSupport.destination(activity))
        assertEquals(art.path, TestSupport.nav(activity).currentBackStackEntry!!.arguments!!.getString("image_uri"))

        TestSupport.nav(activity).popBackStack(R.id.homeFragment, false)
        TestSupport.grantAll()
        settle()
        activity.findViewById<View>(R.id.cameraButton).performClick()
        settle()
        activity.findViewById<View>(R.id.galleryView).performClick()
        closeAd()
        click(R.id.allPhotosView)
        assertNull(popup())
        assertEquals(R.id.galleryFragment, TestSupport.destination(activity))
    }

    @Test
    fun tapTogglesFullScreen() {
        DevicePhotos.add("Camera", t0)
        openFromCamera()
        val black = app.getColor(R.color.black)
        tap()
        assertEquals(black, (find<View>(R.id.photoViewContainer).background as ColorDrawable).color)
        assertFalse(shown(R.id.backView) || shown(R.id.shareView) || shown(R.id.allPhotosView) || shown(R.id.cameraPhotoEdit))
        tap()
        assertEquals(Color.WHITE, (find<View>(R.id.photoViewContainer).background as ColorDrawable).color)
        assertTrue(shown(R.id.backView) && shown(R.id.shareView) && shown(R.id.allPhotosView) && shown(R.id.cameraPhotoEdit))
    }

    @Test
    fun dragDownClosesOnlyPastTheThresholdAndNotWhileZoomed() {
        DevicePhotos.add("Camera", t0)
        openFromCamera()
        val pager = find<View>(R.id.photoViewPager)
        swipe(360f, 500f, 360f, 600f)
        assertEquals(0f, pager.translationY)
        assertEquals(1f, find<View>(R.id.backView).alpha)
        // A double tap zooms in; dragging the zoomed photo pans it instead.
        tap(then = 100)
        tap()
        assertTrue(page().isZoomed)
        swipe(360f, 500f, 360f, 900f)
        assertTrue(popup() != null && pager.translationY == 0f)
        tap(then = 100)
        tap()
        swipe(360f, 500f, 360f, 900f)
        assertNull(popup())
    }

    @Test
    fun emptyListShowsTheEmptyViewWhoseButtonCloses() {
        openFromCamera()
        assertTrue(shown(R.id.emptyButton) && !shown(R.id.photoViewContainer) && !find<View>(R.id.deleteView).isEnabled)
        click(R.id.emptyButton)
        assertNull(popup())
    }
}
