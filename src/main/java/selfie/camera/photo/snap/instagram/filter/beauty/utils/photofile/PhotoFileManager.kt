/*
 * Drops a date header that directly follows another date header, keeping the first. Order is kept,
 * so [DATE, DATE, ITEM] becomes [DATE, ITEM].
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile

fun filterMediaModelList(mediaList: ArrayList<MediaModel>): ArrayList<MediaModel> {
    val filteredList = ArrayList<MediaModel>()
    // Starts as the item type, so a leading date header is kept.
    var mediaType = MediaModel.TYPE_ITEM
    for (media in mediaList) {
        if (media.type == MediaModel.TYPE_DATE) {
            if (mediaType == media.type) {
                continue
            }
        }
        filteredList.add(media)
        mediaType = media.type
    }
    return filteredList
}
