package selfie.camera.photo.snap.instagram.filter.beauty.ui

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment

/** Issue 2, job 2: the home screen's buttons, with and without the permissions they need. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /** MainActivity without permissions asks for them; the user says no and stays on home. */
    private val home: Activity = TestSupport.denyAll().let { TestSupport.start(MainActivity::class.java).get() }
        .also { TestSupport.answerPermissions(it, false) }

    private fun click(id: Int): Int? {
        home.findViewById<android.view.View>(id).performClick()
        TestSupport.idle()
        return TestSupport.destination(home)
    }

    private fun backHome() {
        TestSupport.nav(home).popBackStack(R.id.homeFragment, false)
        TestSupport.idle()
    }

    private fun actionOfGallery() = TestSupport.nav(home).currentBackStackEntry!!.arguments!!.getInt(GalleryFragment.ACTION)

    @Test
    fun settingsAndArtButtonsNavigate() {
        assertEquals(R.id.settingsFragment, click(R.id.settingsButton))
        backHome()
        assertEquals(R.id.portfoliosFragment, click(R.id.artButton))
    }

    @Test
    fun withPermissionsCameraPhotosAndEditOpenTheirScreens() {
        TestSupport.grantAll()
        assertEquals(R.id.cameraFragment, click(R.id.cameraButton))
        backHome()
        assertEquals(R.id.galleryFragment, click(R.id.photoButton))
        assertEquals(GalleryFragment.ACTION_PREVIEW, actionOfGallery())
        backHome()
        assertEquals(R.id.galleryFragment, click(R.id.editButton))
        assertEquals(4098, actionOfGallery())
    }

    @Test
    fun withoutPermissionsButtonsAskAndGrantingContinues() {
        assertEquals(R.id.homeFragment, click(R.id.cameraButton))
        TestSupport.answerPermissions(home, true)
        assertEquals(R.id.cameraFragment, TestSupport.destination(home))
        backHome()
        TestSupport.denyAll()
        assertEquals(R.id.homeFragment, click(R.id.photoButton))
        TestSupport.answerPermissions(home, true)
        assertEquals(R.id.galleryFragment, TestSupport.destination(home))
    }

    @Test
    fun deniedPermissionsStayOnHome() {
        for (button in listOf(R.id.cameraButton, R.id.photoButton, R.id.editButton)) {
            assertEquals(R.id.homeFragment, click(button))
            TestSupport.answerPermissions(home, false)
            assertEquals(R.id.homeFragment, TestSupport.destination(home))
        }
    }
}
