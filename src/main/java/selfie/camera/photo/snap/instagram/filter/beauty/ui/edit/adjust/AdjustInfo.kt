/*
 * Pairs an adjustment type with its display name and icon resource, both looked up once at
 * construction through MagiApplication.context and the filter helpers.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.adjust

import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.filter.getFilterIcon
import selfie.camera.photo.snap.instagram.filter.beauty.filter.getFilterName

data class AdjustInfo(val type: MagiFilterType) {
    val name: String = MagiApplication.context.getString(getFilterName(type))
    val iconRes: Int = getFilterIcon(type)
}
