package selfie.camera.photo.snap.instagram.filter.beauty.view.sticker

/** What StickerView reports; override what you need. */
open class SimpleStickerOperationListener {
    open fun onStickerClicked(sticker: Sticker?) {}
    open fun onStickerDeleted(sticker: Sticker?) {}
}
