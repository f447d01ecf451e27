package selfie.camera.photo.snap.instagram.filter.beauty.ui.portfolios

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import selfie.camera.photo.snap.instagram.filter.beauty.GalleryActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.DevicePhotos
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.DevicePhotos.waitUntil
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.ui.preview.PhotoPreviewPopup
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PortfoliosTest {

    @Test
    fun artButtonListsTheAppsPhotosNewestFirstPreviewsDeletesAndTurnsToTheCameraWhenEmpty() {
        TestSupport.grantAll()
        val files = (0 until 3).map { i ->
            DevicePhotos.jpeg(File(MagiCameraEngine.mediaDirPath, "art$i.jpg")).apply { setLastModified(1_600_000_000_000L + i * 60_000L) }
        }.reversed()
        val activity: Activity = TestSupport.start(GalleryActivity::class.java).get()
        TestSupport.nav(activity).popBackStack()
        TestSupport.idle()
        activity.findViewById<View>(R.id.artButton).performClick()
        TestSupport.idle()
        assertEquals(R.id.portfoliosFragment, TestSupport.destination(activity))

        val recycler = activity.findViewById<RecyclerView>(R.id.photosRecycler)
        val adapter = recycler.adapter as PhotosAdapter
        waitUntil("art photos") { adapter.data.map { it.imageUri } == files.map { it.absolutePath } }
        val title = activity.findViewById<TextView>(R.id.titleText)
        assertEquals(activity.getString(R.string.home_art_portfolio), title.text)
        fun tap(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<ImageView>(R.id.thumbnailImage).performClick()

        tap(1)
        TestSupport.idle()
        assertTrue((activity.window.decorView as ViewGroup).children.any { it is PhotoPreviewPopup })
        activity.onBackPressed()
        TestSupport.idle()

        activity.findViewById<View>(R.id.selectView).performClick()
        (0 until 3).forEach { tap(it) }
        assertEquals(String.format(activity.getString(R.string.photos_select_format), 3), title.text)
        activity.findViewById<View>(R.id.deleteView).performClick()
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheetItems).getChildAt(0).performClick()
        assertFalse(files.any { it.exists() })
        assertEquals(0, adapter.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyGroup).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.selectView).visibility)
        assertEquals(activity.getString(R.string.home_art_portfolio), title.text)

        activity.findViewById<View>(R.id.emptyButton).performClick()
        TestSupport.idle()
        assertEquals(R.id.cameraFragment, TestSupport.destination(activity))
    }
}
