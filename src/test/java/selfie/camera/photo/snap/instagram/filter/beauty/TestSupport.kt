package selfie.camera.photo.snap.instagram.filter.beauty

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.amber.lib.statistical.EventAble
import com.amberweather.sdk.amberadsdk.interstitial.base.AmberInterstitialActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.ui.preview.PhotoPreviewPopup
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.WeakHashMap

/** Shared steps of the tests: the app's own start, permissions, the main looper, photos, services, ads. */
object TestSupport {
    val app: MagiApplication get() = RuntimeEnvironment.getApplication() as MagiApplication

    /** Grants every permission the manifest asks for, as a user accepting the prompts. */
    fun grantAll() = shadowOf(app).grantPermissions(*permissions())

    /** Takes every permission back, as a user does in the system's settings. */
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

    /** Moves the main looper's clock [ms] on, running what falls due. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets a second of the app's time pass, for Glide and the app's animations and transitions to end. */
    fun settle() = repeat(10) {
        later(100)
        idle(2)
    }

    /** Runs the looper until [done] holds (the app works on other threads, then posts to main). */
    fun waitUntil(what: String, done: () -> Boolean) {
        repeat(1000) { if (done()) return; idle(1) }
        assertTrue(what, done())
    }

    /**
     * Starts an activity of the manifest the way the launcher or a notification does, the user
     * having [granted] the permissions the manifest asks for or not, on a phone with a back lens
     * (sensor turned 90°) and a front one (270°) whose shutter sound the app may mute.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls), granted: Boolean = true): ActivityController<T> {
        if (granted) grantAll() else denyAll()
        // An exception nothing catches ends the app on a phone; here it ends the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        storage()
        listOf(Camera.CameraInfo.CAMERA_FACING_BACK to 90, Camera.CameraInfo.CAMERA_FACING_FRONT to 270).forEachIndexed { id, (facing, turn) ->
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = turn; it.canDisableShutterSound = true })
        }
        // FileProvider caches its roots across tests, while Robolectric gives each test new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        idle()
        return controller
    }

    private val controllers = WeakHashMap<Activity, ActivityController<out Activity>>()

    /** The system rebuilding [screen], as after a change of configuration; returns the new instance. */
    fun <T : Activity> recreate(screen: T): T {
        val controller = controllers.remove(screen)!!.recreate()
        controllers[controller.get()] = controller
        settle()
        @Suppress("UNCHECKED_CAST")
        return controller.get() as T
    }

    /** The user leaves [screen] for another app and comes back to it. */
    fun leaveAndReturn(screen: Activity) {
        controllers.getValue(screen).pause().stop().restart().resume()
        settle()
    }

    /** A phone's shared storage, which holds the app's media folder (Robolectric lists none). */
    private fun storage() {
        if (app.externalMediaDirs.isEmpty()) ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
    }

    /** The app's start after the user refused its permission prompt: MainActivity stays on home. */
    fun startOnHome(): MainActivity =
        start(MainActivity::class.java, granted = false).get().also { answerPermissions(it, false) }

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

    /** Taps the activity's view [id] and lets the app answer (the clock stays). */
    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** A finger dragged inside [view] from (x0, y0) to (x1, y1), in ten 10 ms steps. */
    fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        for (i in 1..10) {
            later(10)
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10)
        }
        touch(MotionEvent.ACTION_UP, x1, y1)
        settle()
    }

    /**
     * Closes the next interstitial the ad stand-in opened over [screen], as the user does with its
     * close button, with a phone's lifecycle: the screen pauses and stops while the ad shows, and
     * restarts and resumes when it closes.
     */
    fun closeInterstitial(screen: Activity) {
        val intent = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == AmberInterstitialActivity::class.java.name }
        val under = controllers.getValue(screen).pause()
        val ad = Robolectric.buildActivity(AmberInterstitialActivity::class.java, intent).setup()
        under.stop()
        ad.get().findViewById<View>(android.R.id.closeButton).performClick()
        ad.pause()
        under.restart().resume()
        ad.stop().destroy()
        settle()
    }

    /** Picks the first item of the bottom sheet shown last (delete, discard). */
    fun chooseFirstSheetItem() =
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheetItems).getChildAt(0).performClick()

    /** The photo preview shown over the activity, if any. */
    fun preview(activity: Activity) =
        (activity.window.decorView as ViewGroup).children.filterIsInstance<PhotoPreviewPopup>().singleOrNull()

    /** The thumbnail of [photo] in the activity's photos grid. */
    fun thumbnail(activity: Activity, photo: File): ImageView {
        val grid = activity.findViewById<RecyclerView>(R.id.photosRecycler)
        val index = (grid.adapter as PhotosAdapter).data.indexOfFirst { it.imageUri == photo.path }
        return grid.findViewHolderForAdapterPosition(index)!!.itemView.findViewById(R.id.thumbnailImage)
    }

    @Volatile private var storeGate: CountDownLatch? = null

    /** Runs [steps] while the phone's media store keeps the app's background queries waiting, then lets it answer. */
    fun slowMediaStore(steps: () -> Unit) {
        val gate = CountDownLatch(1).also { storeGate = it }
        try { steps() } finally { gate.countDown(); storeGate = null }
        settle()
    }

    /**
     * A phone's media store pages by `?limit=offset,count` (MediaUtils asks for 100 a page);
     * Robolectric's store ignores the parameter, so this applies it on the store's answer.
     */
    private class PagedStore(private val store: ContentProvider) : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = store.getType(uri)
        override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = store.update(uri, values, s, a)
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = store.delete(uri, s, a)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?): Cursor {
            if (Looper.myLooper() == null) storeGate?.await()
            val all = store.query(uri, p, s, a, order)!!
            val (offset, count) = uri.getQueryParameter("limit")?.split(",")?.map { it.trim().toInt() } ?: return all
            return all.use { MatrixCursor(it.columnNames).apply {
                for (row in offset until offset + count) {
                    if (!it.moveToPosition(row)) break
                    addRow((0 until it.columnCount).map { i -> it.getString(i) })
                }
            } }
        }
    }

    /** Saves a photo taken at [time] into the phone's album [album] and its media store, as a camera app does. */
    fun addDevicePhoto(album: String, time: Long, bitmap: Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)): File {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val store = ShadowContentResolver.getProvider(images)
        if (store !is PagedStore) ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, PagedStore(store))
        val uri = app.contentResolver.insert(images, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_$time.jpg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "$album/")
            put(MediaStore.Images.Media.BUCKET_ID, album)
            put(MediaStore.Images.Media.DATE_TAKEN, time)
        })!!
        val path = app.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!
            .use { it.moveToFirst(); it.getString(0) }
        return jpeg(File(path), bitmap)
    }

    /** Saves a photo taken at [time] among the app's own (the camera's, the art portfolio's). */
    fun addAppPhoto(name: String, time: Long): File {
        storage()
        return jpeg(File(MagiCameraEngine.mediaDirPath, name), Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)).apply { setLastModified(time) }
    }

    private fun jpeg(file: File, bitmap: Bitmap): File = file.also { f ->
        f.parentFile!!.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /** The parameters of each event [name] the analytics sent (read at one sink). */
    fun events(name: String) = ShadowLog.getLogsForTag(EventAble.TAG).map { it.msg }
        .filter { it.startsWith("UmengEvent $name ") }.map { it.removePrefix("UmengEvent $name ") }

    private val running = HashMap<String, ServiceController<out Service>>()
    private var runningFor: Application? = null

    /** The services running in this test's application (Robolectric makes a new one for each test). */
    private val services get() = running.apply { if (runningFor !== app) { clear(); runningFor = app } }

    /** Creates (once) and runs each service the app started (Robolectric only records them); destroys each stopped one. */
    fun runServices() {
        val app = shadowOf(app)
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services[name]?.withIntent(intent)
                ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            services[name] = controller.startCommand(0, 1)
        }
        while (true) services.remove(app.nextStoppedService?.component?.className ?: break)?.destroy()
        idle(2)
    }

    fun service(cls: Class<out Service>): Service? = services[cls.name]?.get()

    /** The running NotificationService's notification, inflated as the shade shows it. */
    fun notificationView(): View {
        val n = shadowOf(service(NotificationService::class.java)).lastForegroundNotification
        return n.contentView.apply(app, FrameLayout(app))
    }

    /** Taps the notification's button [id] and returns the intent it started. */
    fun clickNotificationButton(id: Int): Intent {
        notificationView().findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }
}
