package selfie.camera.photo.snap.instagram.filter.beauty

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -q -Plaunch test [-Dactivity=GalleryActivity]`): starts an
 * activity of the manifest under Robolectric as a user does after accepting the permission prompt,
 * prints the navigation destination and saves a screenshot. Not a test: surefire's patterns skip it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        val app = TestSupport.app
        val name = System.getProperty("activity").orEmpty().ifBlank { "MainActivity" }
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        val intent = if (name == "MainActivity") app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, activities.first { it.name.endsWith(".$name") }.name)
        TestSupport.grantAll()
        val activity = TestSupport.start(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).get()
        TestSupport.idle(50)
        // Only the activities that host the navigation graph have a destination.
        val destination = activity.findViewById<android.view.View>(R.id.nav_host_fragment)?.let { TestSupport.destination(activity) }
        println("activity: ${activity.javaClass.simpleName}")
        println("destination: " + (destination?.let { app.resources.getResourceEntryName(it) } ?: "none"))
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // Over the layout's black, where a TextureView leaves a transparent hole in the drawing.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.BLACK) }.drawBitmap(shot, 0f, 0f, null)
        val file = File("target/launch-$name.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
