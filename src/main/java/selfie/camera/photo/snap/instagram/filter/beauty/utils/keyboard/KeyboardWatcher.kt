package selfie.camera.photo.snap.instagram.filter.beauty.utils.keyboard

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the window's visible frame under [rootView]: when it shrinks by more than a sixth of the
 * screen the keyboard counts as shown, with the lost height as its size; when it comes back, as
 * closed.
 */
class KeyboardWatcher(private val rootView: View) : ViewTreeObserver.OnGlobalLayoutListener {

    interface OnKeyboardToggleListener {
        fun onKeyboardShown(keyboardSize: Int)
        fun onKeyboardClosed()
    }

    private var listener: OnKeyboardToggleListener? = null
    private var shown = false
    // The window's observer, taken while attached: a fragment's view is detached before onDestroyView.
    private var observer: ViewTreeObserver? = null

    init {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setListener(listener: OnKeyboardToggleListener) {
        this.listener = listener
    }

    override fun onGlobalLayout() {
        observer = rootView.viewTreeObserver
        val frame = Rect()
        rootView.getWindowVisibleDisplayFrame(frame)
        val screen = rootView.rootView.height
        val keyboard = screen - frame.bottom
        if (keyboard > screen / 6) {
            if (!shown) {
                shown = true
                listener?.onKeyboardShown(keyboard)
            }
        } else if (shown) {
            shown = false
            listener?.onKeyboardClosed()
        }
    }

    fun destroy() {
        (observer ?: rootView.viewTreeObserver).let { if (it.isAlive) it.removeOnGlobalLayoutListener(this) }
        listener = null
    }
}
