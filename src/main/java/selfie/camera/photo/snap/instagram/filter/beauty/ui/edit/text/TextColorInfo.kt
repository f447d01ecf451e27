/*
 * Pairs a swatch's display name with its resolved color integer.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.text

data class TextColorInfo(val name: String?, val color: Int?)
