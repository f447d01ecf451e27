package selfie.camera.photo.snap.instagram.filter.beauty

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.navigation.NavController
import androidx.navigation.Navigation
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the tests: the app's own start, permissions, the main looper. */
object TestSupport {
    val app: MagiApplication get() = RuntimeEnvironment.getApplication() as MagiApplication

    /** Grants every permission the manifest asks for, as a user accepting the prompts. */
    fun grantAll() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }

    /** Runs the main looper until it and the app's background work (Glide, coroutines) settle. */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts an activity of the manifest the way the launcher or a notification does. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle()
        return controller
    }

    fun nav(activity: Activity): NavController = Navigation.findNavController(activity, R.id.nav_host_fragment)

    fun destination(activity: Activity): Int? = nav(activity).currentDestination?.id
}
