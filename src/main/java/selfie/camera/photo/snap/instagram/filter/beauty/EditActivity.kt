package selfie.camera.photo.snap.instagram.filter.beauty

import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenAlumsPermissions

class EditActivity : BaseActivity() {
    override fun getCheckPermissions(): Array<String> = getOpenAlumsPermissions()
    /**
     * Always reports "notification" as the source and passes ACTION_EDIT, whereas GalleryActivity passes
     * ACTION_PREVIEW.
     */
    override fun goWhere() {
        GalleryFragment.showGallery(
            this@EditActivity, R.id.action_homeFragment_to_galleryFragment_no_anim,
            "notification", GalleryFragment.ACTION_EDIT
        )
    }
}
