package selfie.camera.photo.snap.instagram.filter.beauty.view.listener

import android.view.View
import androidx.core.view.ViewPropertyAnimatorListener

/** A ViewPropertyAnimatorCompat listener whose methods do nothing; override only what is needed. */
open class SimpleViewPropertyAnimatorListener : ViewPropertyAnimatorListener {
    override fun onAnimationStart(view: View?) {}
    override fun onAnimationEnd(view: View?) {}
    override fun onAnimationCancel(view: View?) {}
}
