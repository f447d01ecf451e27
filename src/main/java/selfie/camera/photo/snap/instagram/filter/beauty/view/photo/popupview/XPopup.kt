package selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview

import android.view.View
import selfie.camera.photo.snap.instagram.filter.beauty.utils.setWidthHeight

object XPopup {
    /** Length in ms of a popup's fly-in and fly-out. */
    fun getAnimationDuration(): Int = 300

    fun setWidthHeight(view: View?, width: Int, height: Int) {
        view?.setWidthHeight(width, height)
    }
}
