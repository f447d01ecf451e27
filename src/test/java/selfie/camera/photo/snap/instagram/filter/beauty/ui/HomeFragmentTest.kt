/*
 * Starts MainActivity with its permission prompt refused, so every test begins on the home
 * fragment. A click goes through TestSupport.click and its result is the navigation controller's
 * current destination; backHome pops back to home before the next button. The gallery's ACTION
 * argument tells the photo button from the edit button, since both open the gallery.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment

/** The home screen's buttons, with and without the permissions they need. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * Built as the test object is made; JUnit makes a new object for each test, so each test gets
     * its own start.
     */
    private val home = TestSupport.startOnHome()

    private fun click(id: Int): Int? {
        TestSupport.click(home, id)
        return TestSupport.destination(home)
    }

    private fun backHome() {
        // popBackStack with inclusive false keeps home itself on the stack and drops everything
        // above it.
        TestSupport.nav(home).popBackStack(R.id.homeFragment, false)
        TestSupport.idle()
    }

    private fun actionOfGallery() = TestSupport.nav(home).currentBackStackEntry!!.arguments!!.getInt(GalleryFragment.ACTION)

    @Test
    fun buttonsOpenTheirScreens() {
        assertEquals(R.id.settingsFragment, click(R.id.settingsButton))
        backHome()
        assertEquals(R.id.portfoliosFragment, click(R.id.artButton))
        backHome()
        // Settings and art open without permissions; the camera, photo and edit buttons are
        // pressed only after every permission is granted.
        TestSupport.grantAll()
        assertEquals(R.id.cameraFragment, click(R.id.cameraButton))
        backHome()
        assertEquals(R.id.galleryFragment, click(R.id.photoButton))
        assertEquals(GalleryFragment.ACTION_PREVIEW, actionOfGallery())
        backHome()
        assertEquals(R.id.galleryFragment, click(R.id.editButton))
        assertEquals(GalleryFragment.ACTION_EDIT, actionOfGallery())
    }

    /** The camera button asks for the camera's permissions, photos and edit for storage's; a grant continues as with them held. */
    @Test
    fun withoutPermissionsButtonsAskADenialStaysAndAGrantContinues() {
        val buttons = listOf(R.id.cameraButton to R.id.cameraFragment, R.id.photoButton to R.id.galleryFragment, R.id.editButton to R.id.galleryFragment)
        for ((button, screen) in buttons) {
            // Each round denies again, because the previous round's granting answer left every
            // permission held.
            TestSupport.denyAll()
            // A click without permissions stays on home and leaves a prompt pending, which
            // answerPermissions then reads and answers.
            assertEquals(R.id.homeFragment, click(button))
            TestSupport.answerPermissions(home, false)
            assertEquals(R.id.homeFragment, TestSupport.destination(home))
            click(button)
            TestSupport.answerPermissions(home, true)
            assertEquals(screen, TestSupport.destination(home))
            if (button == R.id.editButton) assertEquals(GalleryFragment.ACTION_EDIT, actionOfGallery())
            backHome()
        }
        // Across the three rounds exactly two gallery_photo events are expected, both from the
        // home page.
        assertEquals(listOf("{from=main_page}", "{from=main_page}"), TestSupport.events("gallery_photo"))
    }
}
