/*
 * Exercises the photo preview popup from two entry points. One is the camera screen's gallery
 * thumbnail in MainActivity, after its interstitial; the other is a tap in GalleryActivity's grid.
 * Each test seeds device photos at fixed times, opens the preview and reads its views through
 * helpers that look them up inside TestSupport.preview's popup. The checks cover the date labels,
 * which buttons each entry point shows, the flying snapshot, sharing, deleting with and without
 * the interstitial, edit and all-photos navigation, full-screen toggling, drag-to-close and the
 * empty list.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.preview

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import selfie.camera.photo.snap.instagram.filter.beauty.GalleryActivity
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.photoview.PhotoView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.PopupStatus
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** The photo preview, opened from the camera's thumbnail or a gallery grid. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhotoPreviewPopupTest {
    /**
     * A getter, so each use reads TestSupport.app afresh.
     */
    private val app get() = TestSupport.app
    /**
     * Base capture time in milliseconds; a second photo at t0 - hour is the older one, so labels
     * tell the two apart.
     */
    private val t0 = 1_600_000_000_000L
    private val hour = 3_600_000L
    /**
     * Set by openFromCamera, openFromGallery or a test directly; every helper below reads it, so
     * one of these must run first.
     */
    private lateinit var activity: Activity

    private fun popup() = TestSupport.preview(activity)
    /**
     * The !! makes any lookup throw once the popup is gone, so tests that expect it closed call
     * popup() directly.
     */
    private fun <T : View> find(id: Int): T = popup()!!.findViewById(id)
    private fun click(id: Int) = find<View>(id).performClick().also { TestSupport.settle() }
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private fun shown(id: Int) = find<View>(id).visibility == View.VISIBLE

    /** The page in view, and the snapshot that flies between the thumbnail and the full screen. */
    private fun page() = find<ViewGroup>(R.id.photoViewPager).let { p -> p.children.first { it.left == p.scrollX } as PhotoView }
    /**
     * The snapshot is the container's last child, the one drawn on top.
     */
    private fun snapshot() = find<ViewGroup>(R.id.photoViewContainer).children.last() as PhotoView
    /**
     * Both rects are x, y, width, height: this one from window location, snapshotRect from
     * translation and layout size, so the back test can compare them element by element.
     */
    private fun windowRect(v: View) = IntArray(2).also { v.getLocationInWindow(it) }.toList() + listOf(v.width, v.height)
    private fun snapshotRect(s: View) = listOf(s.translationX.toInt(), s.translationY.toInt(), s.layoutParams.width, s.layoutParams.height)

    private fun assertLabels(time: Long) {
        // Labels use the default locale: EEEE gives the full weekday name, h:mm aa a 12-hour time
        // with its AM/PM marker.
        assertEquals(SimpleDateFormat("EEEE", Locale.getDefault()).format(time), find<TextView>(R.id.weekText).text.toString())
        assertEquals(SimpleDateFormat("h:mm aa", Locale.getDefault()).format(time), find<TextView>(R.id.timeText).text.toString())
    }

    /** The app's start on the camera, then a tap on its gallery thumbnail (the camera's interstitial first). */
    private fun openFromCamera() {
        activity = TestSupport.start(MainActivity::class.java).get()
        TestSupport.settle()
        activity.findViewById<View>(R.id.galleryView).performClick()
        // The preview is asserted only after the camera's interstitial is closed here.
        TestSupport.closeInterstitial(activity)
    }

    /** Opens GalleryActivity and taps [photo] in its grid. */
    private fun openFromGallery(photo: File) {
        activity = TestSupport.start(GalleryActivity::class.java).get()
        TestSupport.settle()
        tapThumbnail(photo)
    }

    private fun tapThumbnail(photo: File) = TestSupport.thumbnail(activity, photo).performClick().also { TestSupport.settle() }

    private fun swipe(x0: Float, y0: Float, x1: Float, y1: Float) = TestSupport.drag(activity.window.decorView, x0, y0, x1, y1)

    /** A tap in the middle of the screen, then [then] ms. */
    private fun tap(then: Long = 1000) {
        // Both events share one down time; 360, 640 px is the screen centre, since 360dp by 640dp
        // at xhdpi is 720 by 1280 px.
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 360f, 640f, 0))
        // Two taps 100 ms apart count as a double tap, as the zoom test uses; the 1000 ms default
        // lets a single tap resolve on its own.
        TestSupport.later(then)
    }

    @Test
    fun cameraThumbnailOpensTheNewestPhoto() {
        TestSupport.addDevicePhoto("Camera", t0 - hour)
        // Of the two camera photos the one at t0 is newest, so the preview must open on it and
        // show t0's labels.
        TestSupport.addDevicePhoto("Camera", t0)
        openFromCamera()
        val thumb = activity.findViewById<ImageView>(R.id.galleryView)
        assertEquals(PopupStatus.Show, popup()!!.popupStatus)
        assertLabels(t0)
        // The camera entry shows all-photos and camera edit but not edit; the gallery entry shows
        // the reverse.
        assertTrue(shown(R.id.allPhotosView) && shown(R.id.cameraPhotoEdit) && !shown(R.id.editButton))
        // The snapshot flew from the thumbnail to the full screen and gave way to the pager.
        assertEquals(find<View>(R.id.photoViewContainer).width, snapshot().width)
        // After the flight the snapshot stays, full width but invisible, behind the pager.
        assertEquals(View.INVISIBLE, snapshot().visibility)
        assertTrue(shown(R.id.photoViewPager) && page().drawable != null && thumb.drawable != null)
    }

    @Test
    fun swipeMovesLabelsAndSourceThumbnailThenBackFliesToIt() {
        val (a, b) = listOf(TestSupport.addDevicePhoto("Camera", t0 - hour), TestSupport.addDevicePhoto("Camera", t0))
        openFromGallery(b)
        assertLabels(t0)
        assertTrue(shown(R.id.editButton) && !shown(R.id.allPhotosView) && !shown(R.id.cameraPhotoEdit))
        // A leftward drag from x 600 to 60 turns to the next page, the older photo a, and the
        // labels follow it.
        swipe(600f, 640f, 60f, 640f)
        assertLabels(t0 - hour)
        val snapshot = snapshot()
        // The snapshot now carries a's thumbnail drawable, so the return flight targets the page
        // in view, not the photo first tapped.
        assertSame(TestSupport.thumbnail(activity, a).drawable, snapshot.drawable)
        activity.onBackPressed()
        TestSupport.settle()
        assertNull(popup())
        // The snapshot was taken before back, so it can still be read after the popup is removed;
        // it ends on a's thumbnail rect.
        assertEquals(windowRect(TestSupport.thumbnail(activity, a)), snapshotRect(snapshot))
    }

    @Test
    fun shareOffersThePhotoThroughTheFileProvider() {
        val photo = TestSupport.addDevicePhoto("Camera", t0)
        openFromCamera()
        click(R.id.shareView)
        // Share starts a chooser, recorded on the application's shadow.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stream is a FileProvider content URI under the authority packageName +
        // ".fileProvider", built for the same file.
        assertEquals(FileProvider.getUriForFile(app, app.packageName + ".fileProvider", photo), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun deleteRemovesFileCallsBackAndDropsPageAfterTheInterstitial() {
        val (a, b) = listOf(TestSupport.addDevicePhoto("Camera", t0 - hour), TestSupport.addDevicePhoto("Camera", t0))
        openFromGallery(b)
        click(R.id.deleteView)
        TestSupport.chooseFirstSheetItem()
        TestSupport.settle()
        // The file is gone as soon as the delete is confirmed.
        assertFalse(b.exists())
        val pager = find<androidx.viewpager.widget.ViewPager>(R.id.photoViewPager)
        // The pager keeps both pages until the interstitial closes, then drops b and shows a's
        // labels.
        assertEquals(2, pager.adapter!!.count)
        TestSupport.closeInterstitial(activity)
        assertEquals(1, pager.adapter!!.count)
        assertLabels(t0 - hour)
        // The gallery's callback listed the photos again: b is gone from the grid.
        assertEquals(listOf(a.path), (activity.findViewById<RecyclerView>(R.id.photosRecycler).adapter as PhotosAdapter).data.filter { it.type == 0 }.map { it.imageUri })
    }

    @Test
    fun deletingTheLastPhotoClosesThePreview() {
        val photo = TestSupport.addDevicePhoto("Camera", t0)
        openFromCamera()
        click(R.id.deleteView)
        TestSupport.chooseFirstSheetItem()
        TestSupport.settle()
        assertFalse(photo.exists())
        // With a single photo no interstitial is closed here, yet deleting it removes the popup.
        assertNull(popup())
    }

    @Test
    fun editOpensTheEditorAndAllPhotosTheGallery() {
        val art = TestSupport.addAppPhoto("art.jpg", t0)
        // The device photo is not listed in the art portfolio, which shows only the app photo.
        TestSupport.addDevicePhoto("Camera", t0)
        // Without the camera permission the app starts on home.
        activity = TestSupport.startOnHome()
        activity.findViewById<View>(R.id.artButton).performClick()
        TestSupport.settle()
        tapThumbnail(art)
        assertTrue(shown(R.id.editButton))
        click(R.id.editButton)
        assertNull(popup())
        assertEquals(R.id.editFragment, TestSupport.destination(activity))
        // The editor receives the photo's path under the image_uri argument.
        assertEquals(art.path, TestSupport.nav(activity).currentBackStackEntry!!.arguments!!.getString("image_uri"))

        // Pops back to home, keeping home itself, then grants permissions so the camera button can
        // open the camera.
        TestSupport.nav(activity).popBackStack(R.id.homeFragment, false)
        TestSupport.grantAll()
        TestSupport.settle()
        activity.findViewById<View>(R.id.cameraButton).performClick()
        TestSupport.settle()
        activity.findViewById<View>(R.id.galleryView).performClick()
        TestSupport.closeInterstitial(activity)
        click(R.id.allPhotosView)
        // All photos closes the popup and navigates to the gallery fragment.
        assertNull(popup())
        assertEquals(R.id.galleryFragment, TestSupport.destination(activity))
    }

    @Test
    fun tapTogglesFullScreen() {
        TestSupport.addDevicePhoto("Camera", t0)
        openFromCamera()
        val black = app.getColor(R.color.black)
        tap()
        // The first tap turns the background black and hides every control; the second restores
        // white and the controls.
        assertEquals(black, (find<View>(R.id.photoViewContainer).background as ColorDrawable).color)
        assertFalse(shown(R.id.backView) || shown(R.id.shareView) || shown(R.id.allPhotosView) || shown(R.id.cameraPhotoEdit))
        tap()
        assertEquals(Color.WHITE, (find<View>(R.id.photoViewContainer).background as ColorDrawable).color)
        assertTrue(shown(R.id.backView) && shown(R.id.shareView) && shown(R.id.allPhotosView) && shown(R.id.cameraPhotoEdit))
    }

    @Test
    fun dragDownClosesOnlyPastTheThresholdAndNotWhileZoomed() {
        TestSupport.addDevicePhoto("Camera", t0)
        openFromCamera()
        val pager = find<View>(R.id.photoViewPager)
        // A 100 px drag down snaps back: no translation remains and the back button stays fully
        // opaque.
        swipe(360f, 500f, 360f, 600f)
        assertEquals(0f, pager.translationY)
        assertEquals(1f, find<View>(R.id.backView).alpha)
        // A double tap zooms in; dragging the zoomed photo pans it instead.
        tap(then = 100)
        tap()
        assertTrue(page().isZoomed)
        // While zoomed, a 400 px drag pans the photo; the popup stays and the pager doesn't move.
        swipe(360f, 500f, 360f, 900f)
        assertTrue(popup() != null && pager.translationY == 0f)
        tap(then = 100)
        tap()
        // After a second double tap zooms out, the same 400 px drag closes the preview.
        swipe(360f, 500f, 360f, 900f)
        assertNull(popup())
    }

    @Test
    fun emptyListShowsTheEmptyViewWhoseButtonCloses() {
        openFromCamera()
        // With no photos the empty view shows, the photo container is hidden and delete is
        // disabled.
        assertTrue(shown(R.id.emptyButton) && !shown(R.id.photoViewContainer) && !find<View>(R.id.deleteView).isEnabled)
        click(R.id.emptyButton)
        assertNull(popup())
    }
}
