package selfie.camera.photo.snap.instagram.filter.beauty.ui.preview

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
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
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    private lateinit var activity: Activity

    @Before
    fun grant() = TestSupport.grantAll()

    /** A JPEG saved through the media store, as the phone's camera app saves one. */
    private fun addPhoto(name: String, time: Long): File {
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
            put(MediaStore.Images.Media.DATE_TAKEN, time)
        })!!
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        return File(path).also { f ->
            f.parentFile!!.mkdirs()
            f.outputStream().use { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    /** Lets the looper, Glide and the fly-in/out transitions run to their end. */
    private fun settle() = repeat(12) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        TestSupport.idle(2)
    }

    private fun popup() = (activity.window.decorView as ViewGroup).children.filterIsInstance<PhotoPreviewPopup>().singleOrNull()

    private fun <T : View> find(id: Int): T = popup()!!.findViewById(id)

    private fun text(id: Int) = find<TextView>(id).text.toString()

    /** The photo the pager shows, and the snapshot that flies between it and the thumbnail. */
    private fun page() = find<ViewGroup>(R.id.photoViewPager).let { p -> p.children.first { it.left == p.scrollX } as PhotoView }

    private fun snapshot() = find<ViewGroup>(R.id.photoViewContainer).children.last() as PhotoView

    /** Closes the interstitial that the app shows, as the user does with its close button. */
    private fun closeAd() {
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == AmberInterstitialActivity::class.java.name }
        val ad = Robolectric.buildActivity(AmberInterstitialActivity::class.java, intent).setup()
        ad.get().findViewById<View>(android.R.id.closeButton).performClick()
        ad.pause().stop().destroy()
    }

    private fun openFromCamera() {
        activity = TestSupport.start(MainActivity::class.java).get()
        settle()
        activity.findViewById<View>(R.id.galleryView).performClick()
        closeAd()
        settle()
    }

    /** Gallery (Photos tab) from the notification, then a tap on the thumbnail of the given photo. */
    private fun openFromGallery(file: File): RecyclerView {
        activity = TestSupport.start(GalleryActivity::class.java).get()
        settle()
        val grid = activity.findViewById<RecyclerView>(R.id.photosRecycler)
        thumbnail(grid, file).performClick()
        settle()
        return grid
    }

    /** The grid cell's thumbnail of the photo in the file. */
    private fun thumbnail(grid: RecyclerView, file: File): ImageView {
        val index = (grid.adapter as PhotosAdapter).data.indexOfFirst { it.imageUri == file.path }
        grid.scrollToPosition(index)
        settle()
        return grid.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.thumbnailImage)
    }

    private fun windowRect(view: View) = IntArray(2).also { view.getLocationInWindow(it) }.toList() + listOf(view.width, view.height)

    private fun assertLabels(time: Long) {
        assertEquals(SimpleDateFormat("EEEE", Locale.getDefault()).format(time), text(R.id.weekText))
        assertEquals(SimpleDateFormat("h:mm aa", Locale.getDefault()).format(time), text(R.id.timeText))
    }

    private fun touch(action: Int, x: Float, y: Float, down: Long) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { activity.window.decorView.dispatchTouchEvent(it) }

    /** A finger drag on the screen in a few steps. */
    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x0, y0, down)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down)
        }
        touch(MotionEvent.ACTION_UP, x1, y1, down)
    }

    private fun tap(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, down)
        touch(MotionEvent.ACTION_UP, x, y, down)
        settle()
    }

    @Test
    fun openFromCameraThumbnail() {
        addPhoto("old", now - day)
        addPhoto("new", now)
        openFromCamera()
        val popup = popup()!!
        assertEquals(PopupStatus.Show, popup.popupStatus)
        assertLabels(now)
        assertEquals(View.VISIBLE, find<View>(R.id.allPhotosView).visibility)
        assertEquals(View.VISIBLE, find<View>(R.id.cameraPhotoEdit).visibility)
        assertEquals(View.GONE, find<View>(R.id.editButton).visibility)
        // The snapshot took the thumbnail's picture and flew to the full screen, then gave way to the pager.
        assertEquals(View.INVISIBLE, snapshot().visibility)
        assertEquals(find<View>(R.id.photoViewContainer).width, snapshot().width)
        assertEquals(View.VISIBLE, find<View>(R.id.photoViewPager).visibility)
        assertTrue(page().drawable != null)
    }
}
