package selfie.camera.photo.snap.instagram.filter.beauty.view.photo;

import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel;

/**
 * Told by the preview that it deleted the file of the photo at position, before the page goes.
 */
public interface OnPhotoDeleteCallback {
    void photoDelete(int position, MediaModel model);
}
