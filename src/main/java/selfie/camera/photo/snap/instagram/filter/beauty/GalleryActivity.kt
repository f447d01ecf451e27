/*
 * Once the album permissions are held, opens the gallery in preview mode, tagged "notification"
 * when the from extra equals FROM_NOTIFICATION and "icon" otherwise.
 */
package selfie.camera.photo.snap.instagram.filter.beauty

import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenAlumsPermissions

class GalleryActivity : BaseActivity() {
    companion object {
        const val FROM = "from"
        const val FROM_NOTIFICATION = 8194
    }

    override fun getCheckPermissions(): Array<String> = getOpenAlumsPermissions()
    override fun goWhere() {
        val from = intent.getIntExtra(FROM, 0)
        val pos = when (from) {
            FROM_NOTIFICATION -> {
                "notification"
            }
            else -> {
                "icon"
            }
        }
        // Resetting the extra makes any later routing of this same intent report "icon".
        intent.putExtra(FROM, 0)
        GalleryFragment.showGallery(
            this@GalleryActivity, R.id.action_homeFragment_to_galleryFragment_no_anim,
            pos, GalleryFragment.ACTION_PREVIEW
        )
    }
}
