/*
 * Mutable holder for one album: its id, display name, thumbnail URI and media count.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile

class BucketModel {
    var bucketId: String = ""
    var displayName: String = ""
    var thumbnailUri: String = ""
    var mediaCount: Int = 0
}
