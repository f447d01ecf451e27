/*
 * Once the camera permissions are held, opens the camera screen, tagged "notification" when the
 * from extra equals FROM_NOTIFICATION and "icon" otherwise.
 */
package selfie.camera.photo.snap.instagram.filter.beauty

import selfie.camera.photo.snap.instagram.filter.beauty.ui.camera.CameraFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenCameraPermissions

class MainActivity : BaseActivity() {
    companion object {
        const val FROM = "from"
        const val FROM_NOTIFICATION = 12290
    }

    override fun getCheckPermissions(): Array<String> = getOpenCameraPermissions()
    override fun goWhere() {
        val from = intent.getIntExtra(FROM, 0)
        val pos = when (from) {
            FROM_NOTIFICATION -> {
                "notification"
            }
            else -> {
                "icon"
            }
        }
        // Clearing the extra means that a repeat routing of this intent, for example after
        // recreation, reports "icon".
        intent.putExtra(FROM, 0)
        CameraFragment.showCamera(
            this@MainActivity, R.id.action_homeFragment_to_cameraFragment_no_anim,
            pos
        )
    }
}
