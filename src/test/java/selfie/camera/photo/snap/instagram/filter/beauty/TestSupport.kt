package selfie.camera.photo.snap.instagram.filter.beauty

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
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
    fun grantAll() = shadowOf(app).grantPermissions(*permissions())

    /** Takes every permission back: Robolectric keeps grants from one test to the next. */
    fun denyAll() = shadowOf(app).denyPermissions(*permissions())

    private fun permissions() =
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!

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
        // FileProvider caches its roots across tests, while Robolectric gives each test new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle()
        return controller
    }

    /**
     * Answers the activity's pending permission prompt as the user does, granting or denying all it
     * asks for. While a prompt is pending, Android answers any further request at once with nothing.
     */
    fun answerPermissions(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (grant) grantAll()
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        idle()
    }

    fun nav(activity: Activity): NavController = Navigation.findNavController(activity, R.id.nav_host_fragment)

    fun destination(activity: Activity): Int? = nav(activity).currentDestination?.id
}
