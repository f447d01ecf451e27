/*
 * Routes each launch of the app's entry activities. On create and on every new intent it checks
 * the subclass's permission list, then either calls the subclass's goWhere or requests the
 * permissions, and calls goWhere once they are granted. A static slot in MagiApplication holds the
 * current entry activity, and each new one finishes the one before it. Resume and pause are
 * reported to MobclickAgent, and NotificationService is updated on destroy.
 */
package selfie.camera.photo.snap.instagram.filter.beauty

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import com.umeng.analytics.MobclickAgent
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasPermissions

abstract class BaseActivity : AppCompatActivity() {
    abstract fun getCheckPermissions(): Array<String>

    abstract fun goWhere()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The previous entry activity is finished before this one registers. Its later onDestroy
        // then finds the slot no longer points to it and leaves it alone.
        MagiApplication.currentActivity?.let {
            it.finish()
        }
        MagiApplication.currentActivity = this@BaseActivity
        // No fragment is restored: routing rebuilds the screens on every create, and the pages
        // and editors it opens take their views and data in their constructors.
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        action()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets goWhere read the extras of the new launch instead of
        // those of the first one.
        setIntent(intent)
        action()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    private fun action() {
        // Below API 23 permissions are granted at install time, so routing runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermissions(getCheckPermissions())) {
                goWhere()
            } else {
                requestPermissions(
                    getCheckPermissions(),
                    1
                )
            }
        } else {
            goWhere()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant in the prompt that action() showed continues to goWhere.
        if (requestCode == 1 && hasPermissions(getCheckPermissions())) goWhere()
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = this.findNavController(R.id.nav_host_fragment)
        return navController.navigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (MagiApplication.currentActivity === this) MagiApplication.currentActivity = null
        NotificationService.update(this@BaseActivity)
    }
}
