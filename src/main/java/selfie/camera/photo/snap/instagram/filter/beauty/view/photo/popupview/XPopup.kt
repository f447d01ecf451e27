package selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview

import android.view.View
import android.view.ViewGroup

object XPopup {
    /** Length in ms of a popup's fly-in and fly-out. */
    fun getAnimationDuration(): Int = 300

    fun setWidthHeight(view: View?, width: Int, height: Int) {
        view ?: return
        val params = view.layoutParams ?: ViewGroup.LayoutParams(width, height)
        params.width = width
        params.height = height
        view.layoutParams = params
    }
}
