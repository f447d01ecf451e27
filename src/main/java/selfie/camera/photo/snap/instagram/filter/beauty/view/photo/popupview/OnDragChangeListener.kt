package selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview

/** Told how far a photo is dragged down (fraction 0..1 of the way out) and when it is let go to close. */
interface OnDragChangeListener {
    fun onRelease()

    fun onDragChange(dy: Int, scale: Float, fraction: Float)
}
