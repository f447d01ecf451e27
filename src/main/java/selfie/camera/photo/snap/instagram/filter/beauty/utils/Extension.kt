/*
 * Small extensions for fragments, views, the soft keyboard and ByteBuffer. A fragment's enter
 * transition is held until a given view is about to draw. Layout sizes are rewritten through the
 * view's own layout params. The keyboard is shown or hidden through the system input method
 * service.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment

import java.nio.ByteBuffer

/**
 * The postponed transition resumes on the target view's next pre-draw pass, and the listener then
 * removes itself.
 */
fun Fragment.waitForTransition(targetView: View) {
    postponeEnterTransition()
    OneShotPreDrawListener.add(targetView) { startPostponedEnterTransition() }
}

fun View.setWidthHeight(width: Int, height: Int) {
    // A non-positive value keeps the current size, so (0, 200) changes only the height and (0, 0)
    // does nothing.
    if (width <= 0 && height <= 0) return

    val lp = layoutParams

    if (width > 0) lp.width = width
    if (height > 0) lp.height = height

    // Assigning layoutParams back is what makes the view lay out again with the new size.
    layoutParams = lp
}

fun View.setMatchParent() {
    layoutParams = layoutParams?.apply {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
    }
}

fun View.toTransitionGroup(): Pair<View, String> {
    return this to this.transitionName
}

fun EditText.showKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The view takes focus first, because the input method attaches to the focused view.
    requestFocus()
    inputMethodManager.showSoftInput(this, 0)
}

fun EditText.closeKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

fun ByteBuffer.toByteArray(): ByteArray {
    // Rewinding sets the position to zero, so the whole buffer up to its limit is copied whatever
    // was read before; afterwards the position equals the limit.
    rewind()
    val data = ByteArray(remaining())
    get(data)
    return data
}
