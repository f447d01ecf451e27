package selfie.camera.photo.snap.instagram.filter.beauty.service

import android.app.Service
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport

/** Runs the services the app starts (Robolectric only records them) and reads sent events. */
object ToolsSupport {
    private val running = HashMap<String, ServiceController<out Service>>()

    /** Creates (once) and runs each recorded started service; destroys each stopped one. */
    fun runServices() {
        val app = shadowOf(TestSupport.app)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = running[name]?.withIntent(intent)
                ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            running[name] = controller.startCommand(0, 1)
        }
        while (true) running.remove(app.nextStoppedService?.component?.className ?: break)?.destroy()
        TestSupport.idle(2)
    }

    fun service(cls: Class<out Service>): Service? = running[cls.name]?.get()

    fun reset() = running.clear()

    /** The running NotificationService's notification, inflated as the shade shows it. */
    fun notificationView(): View {
        val n = shadowOf(service(NotificationService::class.java)).lastForegroundNotification
        return n.contentView.apply(TestSupport.app, FrameLayout(TestSupport.app))
    }

    /** Opens the notification button [id] and returns the intent it started. */
    fun click(id: Int): Intent {
        notificationView().findViewById<View>(id).performClick()
        return shadowOf(TestSupport.app).nextStartedActivity
    }

    /** How often event [name] reached the analytics (counted at one sink). */
    fun events(name: String) = ShadowLog.getLogsForTag("AmberStatistical").count { it.msg.startsWith("UmengEvent $name ") }
}
