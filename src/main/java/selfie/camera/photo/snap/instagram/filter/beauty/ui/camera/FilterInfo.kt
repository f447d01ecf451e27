/*
 * Pairs a filter type with its display name and icon resource, both resolved once at construction;
 * the name comes from string resources via the application context.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.camera

import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.filter.getFilterIcon
import selfie.camera.photo.snap.instagram.filter.beauty.filter.getFilterName

data class FilterInfo(
    val type: MagiFilterType,
) {

    /**
     * These are body properties, so the data class equals and hashCode compare only type.
     */
    val name: String = MagiApplication.context.getString(getFilterName(type))
    val iconRes: Int = getFilterIcon(type)
}
