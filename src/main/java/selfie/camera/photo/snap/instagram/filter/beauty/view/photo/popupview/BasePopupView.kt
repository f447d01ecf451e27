package selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/**
 * A full-screen view laid over the activity's window. show() inflates [getPopupLayoutId] into it,
 * then runs [initPopupContent] and [doShowAnimation]; dismiss() runs [doDismissAnimation], whose
 * end calls [doAfterDismiss]. While it is shown the back key goes to [onBack].
 */
abstract class BasePopupView(private val activity: Activity) : FrameLayout(activity) {

    var popupStatus = PopupStatus.Dismiss

    // Bound to the activity's lifecycle, so it is added again after the fragments' own callbacks
    // whenever the activity restarts, and keeps the first turn.
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onBack()
    }

    abstract fun getPopupLayoutId(): Int

    /** Length in ms of the base show and dismiss animation. */
    open fun getAnimationDuration(): Int = XPopup.getAnimationDuration()

    fun show() {
        popupStatus = PopupStatus.Showing
        LayoutInflater.from(context).inflate(getPopupLayoutId(), this)
        (activity.window.decorView as ViewGroup).addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        (activity as? ComponentActivity)?.let { it.onBackPressedDispatcher.addCallback(it, backCallback) }
        initPopupContent()
        doShowAnimation()
    }

    open fun initPopupContent() {}

    open fun doShowAnimation() {
        postDelayed({ doAfterShow() }, getAnimationDuration().toLong())
    }

    open fun doAfterShow() {
        popupStatus = PopupStatus.Show
    }

    open fun dismiss() {
        if (popupStatus != PopupStatus.Show) return
        popupStatus = PopupStatus.Dismissing
        doDismissAnimation()
    }

    open fun doDismissAnimation() {
        postDelayed({ doAfterDismiss() }, getAnimationDuration().toLong())
    }

    /** Takes the popup off the window and gives the back key back to the activity. */
    open fun doAfterDismiss() {
        backCallback.remove()
        (parent as? ViewGroup)?.removeView(this)
        popupStatus = PopupStatus.Dismiss
        onDismiss()
    }

    open fun onDismiss() {}

    open fun onBack() {
        dismiss()
    }
}
