/*
 * Callbacks for reporting edits, leaving a fragment (optionally finishing), and passing on an
 * updated bitmap.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit

import android.graphics.Bitmap

import androidx.fragment.app.Fragment

interface EditContract {
    fun onChanged()
    fun onBack(fragment: Fragment, isFinish: Boolean = false)
    fun onBitmapUpdate(bitmap: Bitmap)
}
