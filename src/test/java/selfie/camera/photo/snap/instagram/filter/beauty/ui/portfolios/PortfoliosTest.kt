/*
 * Runs the art portfolio end to end under Robolectric. It creates three app photos a minute apart
 * and opens the portfolio from home's art button. It then checks the newest-first order, a delete
 * from the preview, a multi-select delete, the empty state and the empty button's jump to the
 * camera. All steps share one activity and one PhotosAdapter, so each check depends on the list
 * the step before left behind. TestSupport settles, clicks and waits between steps, so loading and
 * navigation finish before assertions read the views.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.portfolios

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter

/** The art portfolio, from home's art button. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PortfoliosTest {

    @Test
    fun artButtonListsTheAppsPhotosNewestFirstPreviewsDeletesAndTurnsToTheCameraWhenEmpty() {
        // Photo it gets the base time plus it minutes, so art2 is the newest; reversed() yields
        // the expected order art2, art1, art0, which later asserts compare against imageUri paths.
        val files = (0 until 3).map { TestSupport.addAppPhoto("art$it.jpg", 1_600_000_000_000L + it * 60_000L) }.reversed()
        val activity = TestSupport.startOnHome()
        TestSupport.click(activity, R.id.artButton)
        assertEquals(R.id.portfoliosFragment, TestSupport.destination(activity))

        val recycler = activity.findViewById<RecyclerView>(R.id.photosRecycler)
        val adapter = recycler.adapter as PhotosAdapter
        // The list loads asynchronously, so the test polls until the adapter's paths match the
        // expected order rather than asserting once.
        TestSupport.waitUntil("art photos") { adapter.data.map { it.imageUri } == files.map { it.absolutePath } }
        val title = activity.findViewById<TextView>(R.id.titleText)
        assertEquals(activity.getString(R.string.home_art_portfolio), title.text)

        // A delete in the preview: the ad's screen pauses the portfolio, which lists its photos again on return.
        TestSupport.thumbnail(activity, files[1]).performClick()
        TestSupport.settle()
        // The delete is confirmed with the first sheet item, and the lists are checked only after
        // the interstitial closes.
        TestSupport.preview(activity)!!.findViewById<View>(R.id.deleteView).performClick()
        TestSupport.chooseFirstSheetItem()
        TestSupport.closeInterstitial(activity)
        // files[1] is art1, so left is art2 then art0.
        val left = files - files[1]
        assertEquals(left.map { it.absolutePath }, adapter.data.map { it.imageUri })
        // The preview's own photo list must drop the file too, not only the grid behind it.
        assertEquals(left.map { it.absolutePath }, TestSupport.preview(activity)!!.photoList.map { it.imageUri })
        activity.onBackPressed()
        TestSupport.settle()
        // Tapping art0, the oldest remaining photo, places it at index 1 of the preview's list,
        // which shows the preview carries both remaining photos and not just the tapped one.
        TestSupport.thumbnail(activity, left.last()).performClick()
        TestSupport.settle()
        assertEquals(left.last().absolutePath, TestSupport.preview(activity)!!.photoList[1].imageUri)
        activity.onBackPressed()
        TestSupport.settle()

        activity.findViewById<View>(R.id.selectView).performClick()
        left.forEach { TestSupport.thumbnail(activity, it).performClick() }
        // In select mode the title becomes the selection count, here 2, formatted from
        // photos_select_format.
        assertEquals(String.format(activity.getString(R.string.photos_select_format), 2), title.text)
        activity.findViewById<View>(R.id.deleteView).performClick()
        TestSupport.chooseFirstSheetItem()
        // files still includes art1, deleted earlier, so this checks that none of the three remain
        // on disk.
        assertFalse(files.any { it.exists() })
        assertEquals(0, adapter.itemCount)
        // Once emptied, the empty group shows, select mode can't be entered and the title returns
        // to the portfolio name.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyGroup).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.selectView).visibility)
        assertEquals(activity.getString(R.string.home_art_portfolio), title.text)

        // Permissions are granted before the empty button, since the camera destination is
        // asserted next.
        TestSupport.grantAll()
        TestSupport.click(activity, R.id.emptyButton)
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
    }
}
