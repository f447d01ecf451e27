/*
 * Exercises the gallery screens under Robolectric: the photos tab with date rows, ad rows and
 * paging, the empty state, the albums tab, select and delete, and where a photo tap goes. Each
 * test adds device photos through TestSupport.addDevicePhoto before open() starts the activity,
 * then uses waitUntil or idle because loading runs asynchronously. shown() keeps only photo rows
 * (type 0) of adapter.data and maps them to their uri, so a page compares directly with file
 * paths. photos() spaces files 6 hours apart from a fixed start, newest last, so tests reverse the
 * list to match the grid's newest-first order.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import selfie.camera.photo.snap.instagram.filter.beauty.EditActivity
import selfie.camera.photo.snap.instagram.filter.beauty.GalleryActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import selfie.camera.photo.snap.instagram.filter.beauty.view.PhotosIndicatorView
import java.io.File

/** The photos and albums tabs, select and delete, photo taps; opened as GalleryActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GalleryTest {
    /**
     * Milliseconds in an hour, used to space photo times.
     */
    private val hour = 3_600_000L
    /**
     * Base timestamp in epoch milliseconds.
     */
    private val start = 1_600_000_000_000L
    private lateinit var activity: Activity

    /** [count] photos in [album], 6 hours apart; the last one is the newest. */
    private fun photos(count: Int, album: String = "Camera", from: Long = start) =
        (0 until count).map { TestSupport.addDevicePhoto(album, from + it * 6 * hour) }

    /**
     * Starts a new activity on every call and replaces the field, unlike the editor tests.
     */
    private fun open(cls: Class<out Activity> = GalleryActivity::class.java) {
        activity = TestSupport.start(cls).get()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private val recycler get() = view<RecyclerView>(R.id.photosRecycler)
    private val adapter get() = recycler.adapter as PhotosAdapter
    /**
     * Compared with File.absolutePath, so imageUri must hold a plain path.
     */
    private fun shown() = adapter.data.filter { it.type == 0 }.map { it.imageUri }
    private fun paths(files: List<File>) = files.map { it.absolutePath }
    private fun tapPhoto(photo: File) = TestSupport.thumbnail(activity, photo).performClick()

    private fun back() {
        activity.onBackPressed()
        TestSupport.idle()
    }

    @Test
    fun photosTabListsNewestFirstWithDateAdsAndPages() {
        // Reversed so index 0 is the newest photo, the grid's first.
        val files = photos(130).reversed()
        open()
        TestSupport.waitUntil("first page") { adapter.itemCount > 0 }
        val data = adapter.data
        // The first row is a date row (type 1), showing the newest photo's date.
        assertEquals(1, data[0].type)
        assertEquals(MediaModel.photoDateFormat.format(start + 129 * 6 * hour), recycler.findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TextView>(R.id.photoDate).text)
        // The first page holds the newest 100 photos.
        assertEquals(paths(files.take(100)), shown())
        // MediaUtils puts an ad row before the 10th photo, the 34th, the 58th, ...
        assertEquals(listOf(10, 35, 60, 85), data.indices.filter { data[it].type == 2 })
        // The ad view arrives later; the row then has a single child.
        TestSupport.waitUntil("ad row shows the photos native ad") {
            (recycler.findViewHolderForAdapterPosition(10)?.itemView as? ViewGroup)?.childCount == 1
        }

        // Scrolling to the end loads the next page with the remaining 30 photos.
        recycler.scrollToPosition(adapter.itemCount - 1)
        TestSupport.waitUntil("second page") { shown().size == 130 }
        assertEquals(paths(files), shown())
        // A second scroll to the end finds nothing more, so the count stays at 130.
        recycler.scrollToPosition(adapter.itemCount - 1)
        TestSupport.idle()
        assertEquals(130, shown().size)

        // After the scroll, the floating date follows the first visible row instead of the newest
        // photo.
        val first = (recycler.layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
        val floating = view<View>(R.id.topPhotoDate)
        assertEquals(View.VISIBLE, floating.visibility)
        assertEquals(MediaModel.photoDateFormat.format(adapter.data[first].dateTime),
            floating.findViewById<TextView>(R.id.photoDate).text)
        assertNotEquals(MediaModel.photoDateFormat.format(start + 129 * 6 * hour),
            floating.findViewById<TextView>(R.id.photoDate).text)
    }

    @Test
    fun emptyPhotosAskForTheCameraPermissionOrOpenTheCamera() {
        open()
        // No photos were added, so the empty state shows; the camera permission is denied first.
        shadowOf(TestSupport.app).denyPermissions(Manifest.permission.CAMERA)
        TestSupport.waitUntil("empty group") { view<View>(R.id.emptyGroup).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view<View>(R.id.emptyButton).visibility)
        assertEquals(View.GONE, view<View>(R.id.selectView).visibility)

        // With the permission denied, the tap only requests it and stays on the gallery.
        view<View>(R.id.emptyButton).performClick()
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(R.id.galleryFragment, TestSupport.destination(activity))

        // Once permissions are granted, the same tap opens the camera.
        TestSupport.grantAll()
        view<View>(R.id.emptyButton).performClick()
        TestSupport.idle()
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
    }

    @Test
    fun albumsTabListsBucketsAndOpensOneUnderItsName() {
        photos(3, "Camera")
        val shots = photos(2, "Screenshots", start + 1000 * hour).reversed()
        open()
        // The tab switch is tested on a recreated activity.
        activity = TestSupport.recreate(activity)
        val indicator = view<PhotosIndicatorView>(R.id.indicatorView)
        assertTrue(indicator.getChildAt(0).isSelected)
        indicator.getChildAt(1).performClick()
        TestSupport.idle()
        assertTrue(indicator.getChildAt(1).isSelected)
        assertFalse(indicator.getChildAt(0).isSelected)
        assertEquals(View.GONE, view<View>(R.id.selectView).visibility)

        val albums = view<RecyclerView>(R.id.albumRecycler)
        TestSupport.waitUntil("albums") { albums.adapter!!.itemCount == 2 && albums.childCount == 2 }
        // Cells are keyed by album name, so their order does not matter.
        val cells = albums.children.associate {
            it.findViewById<TextView>(R.id.albumName).text.toString() to it
        }
        assertEquals(setOf("Camera", "Screenshots"), cells.keys)
        assertEquals("3", cells.getValue("Camera").findViewById<TextView>(R.id.albumPhotosCount).text)
        assertEquals("2", cells.getValue("Screenshots").findViewById<TextView>(R.id.albumPhotosCount).text)
        TestSupport.waitUntil("thumbnail") { cells.getValue("Camera").findViewById<ImageView>(R.id.albumThumbnail).drawable != null }

        // Tapping the thumbnail opens that album, titled with its name and listing only its
        // photos, newest first.
        cells.getValue("Screenshots").findViewById<View>(R.id.albumThumbnail).performClick()
        TestSupport.idle()
        assertEquals(R.id.albumPhotosFragment, TestSupport.destination(activity))
        assertEquals("Screenshots", view<TextView>(R.id.titleText).text)
        TestSupport.waitUntil("album photos") { shown() == paths(shots) }
    }

    @Test
    fun selectAndDeleteThenBackLeavesSelectModeThenTheGalleryAfterTheAd() {
        val files = photos(5).reversed()
        open()
        TestSupport.waitUntil("photos") { shown().size == 5 }
        val select = view<TextView>(R.id.selectView)
        val title = view<TextView>(R.id.titleText)
        select.performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.bottomGroup).visibility)
        assertEquals(View.GONE, view<View>(R.id.indicatorView).visibility)
        // Select mode swaps the tabs for the bottom bar and titles the page with a prompt.
        assertEquals(activity.getString(R.string.select_items), title.text)
        tapPhoto(files[1])
        tapPhoto(files[2])
        assertEquals(String.format(activity.getString(R.string.photos_select_format), 2), title.text)
        assertTrue(view<View>(R.id.deleteView).isEnabled)
        // A photo taken meanwhile in another app: the grid reloads on return, the selection stays on its photos.
        val newer = photos(1, from = start + 1000 * hour)
        TestSupport.leaveAndReturn(activity)
        TestSupport.waitUntil("reloaded") { shown().size == 6 }
        assertEquals(String.format(activity.getString(R.string.photos_select_format), 2), title.text)

        view<View>(R.id.deleteView).performClick()
        // Cancelling the sheet closes it and keeps every file.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sheetCancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(files.all { it.exists() })

        view<View>(R.id.deleteView).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.delete_photo_msg), sheet.findViewById<TextView>(R.id.sheetTitle).text)
        // The first item confirms; the two selected files are gone by the time the sheet closes.
        TestSupport.chooseFirstSheetItem()
        assertFalse(sheet.isShowing)
        assertFalse(files[1].exists() || files[2].exists())
        // Expected order: the newer photo first, then the rest newest first without the two
        // deleted.
        TestSupport.waitUntil("reloaded") { shown() == paths(newer + files - files[1] - files[2]) }
        // Deleting ends select mode.
        assertEquals(View.GONE, view<View>(R.id.bottomGroup).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.indicatorView).visibility)

        select.performClick()
        // The first back only leaves select mode.
        back()
        assertEquals(View.GONE, view<View>(R.id.bottomGroup).visibility)
        assertEquals(R.id.galleryFragment, TestSupport.destination(activity))
        // The next back stays on the gallery until the interstitial is closed, then goes home.
        back()
        assertEquals(R.id.galleryFragment, TestSupport.destination(activity))
        TestSupport.closeInterstitial(activity)
        assertEquals(R.id.homeFragment, TestSupport.destination(activity))
    }

    @Test
    fun photoTapOpensThePreviewOrTheEditor() {
        val files = photos(3).reversed()
        open()
        TestSupport.waitUntil("photos") { shown().size == 3 }
        tapPhoto(files[1])
        TestSupport.idle()
        // In GalleryActivity a tap opens the preview.
        assertTrue(TestSupport.preview(activity) != null)

        open(EditActivity::class.java)
        TestSupport.waitUntil("photos") { shown().size == 3 }
        tapPhoto(files[1])
        TestSupport.idle()
        assertEquals(R.id.editFragment, TestSupport.destination(activity))
        // In EditActivity the editor receives the photo's path as its image_uri argument.
        assertEquals(files[1].absolutePath, TestSupport.nav(activity).currentBackStackEntry!!.arguments!!.getString("image_uri"))
    }
}
