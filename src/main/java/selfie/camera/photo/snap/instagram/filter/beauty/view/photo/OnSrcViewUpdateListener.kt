package selfie.camera.photo.snap.instagram.filter.beauty.view.photo

import selfie.camera.photo.snap.instagram.filter.beauty.ui.preview.PhotoPreviewPopup
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel

/**
 * Told when the preview pages to another photo, so the caller can hand back that photo's
 * thumbnail with [PhotoPreviewPopup.updateSrcView].
 */
fun interface OnSrcViewUpdateListener {
    fun onSrcViewUpdate(popup: PhotoPreviewPopup, index: Int, model: MediaModel)
}
