/*
 * Home screen that turns taps on five buttons into navigation. Settings and art go straight
 * through the navigation graph. Camera, photo and edit open their screen through a companion
 * helper only when the permissions they need are already held; otherwise they request them under a
 * request code of their own. onRequestPermissionsResult matches that code back to its button and
 * opens the same screen once every result is granted. onResume and onPause bracket the visit as
 * the analytics page "home".
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.umeng.analytics.MobclickAgent

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.camera.CameraFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenAlumsPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenCameraPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasOpenAlumsPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasOpenCameraPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.ScaleImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.ScaleLinearLayout

class HomeFragment : Fragment(), View.OnClickListener {

    companion object {
        /** Photo and edit ask for storage under codes of their own, so each continues as it does with it held. */
        private const val CAMERA_REQUEST_CODE = 10
        private const val STORAGE_REQUEST_CODE = 11
        private const val EDIT_REQUEST_CODE = 12
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This fragment is the single listener for all five buttons, and onClick tells them apart
        // by view id.
        requireView().findViewById<ScaleLinearLayout>(R.id.settingsButton).setOnClickListener(this)
        requireView().findViewById<ScaleImageView>(R.id.cameraButton).setOnClickListener(this)
        requireView().findViewById<ScaleLinearLayout>(R.id.photoButton).setOnClickListener(this)
        requireView().findViewById<ScaleLinearLayout>(R.id.artButton).setOnClickListener(this)
        requireView().findViewById<ScaleLinearLayout>(R.id.editButton).setOnClickListener(this)
        // Logged on every view creation, so each return that rebuilds the view counts as another
        // main page view.
        StatisticalWrapper.OtherEvent.mainPagePv()
    }


    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the tap is ignored.
        when (v?.id) {
            R.id.settingsButton -> {
                Navigation.findNavController(v).navigate(R.id.action_homeFragment_to_settingsFragment)
            }
            R.id.cameraButton -> {
                if (hasOpenCameraPermissions()) {
                    CameraFragment.showCamera(requireActivity(), from = "main_page")
                } else {
                    // The result comes back to this fragment's onRequestPermissionsResult under
                    // CAMERA_REQUEST_CODE, which then opens the camera.
                    requestPermissions(getOpenCameraPermissions(), CAMERA_REQUEST_CODE)
                }
            }
            R.id.photoButton -> {
                if (hasOpenAlumsPermissions()) {
                    GalleryFragment.showGallery(requireActivity(), from = "main_page")
                } else {
                    // The storage request uses its own code so the result opens the gallery in
                    // preview mode rather than edit mode.
                    requestPermissions(getOpenAlumsPermissions(), STORAGE_REQUEST_CODE)
                }
            }
            R.id.artButton -> {
                Navigation.findNavController(v!!).navigate(R.id.action_homeFragment_to_portfoliosFragment)
            }
            R.id.editButton -> {
                if (hasOpenAlumsPermissions()) {
                    // ACTION_EDIT makes a photo tap in the gallery open the editor instead of the
                    // preview.
                    GalleryFragment.showGallery(requireActivity(), action = GalleryFragment.ACTION_EDIT, from = "main_page")
                } else {
                    requestPermissions(getOpenAlumsPermissions(), EDIT_REQUEST_CODE)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                // A single denied result ends the method without opening anything. An empty array
                // passes the loop, so the camera opens in that case too.
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return
                    }
                }
                // This is the same call the tap makes when permission is already held, so granting
                // permission completes the original tap.
                CameraFragment.showCamera(requireActivity(), from = "main_page")
            }
            STORAGE_REQUEST_CODE, EDIT_REQUEST_CODE -> {
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return
                    }
                }
                // Code 12 (edit button) reopens the gallery with ACTION_EDIT, as the tap would
                // have. Code 11 (photo button) uses ACTION_PREVIEW.
                val action = if (requestCode == EDIT_REQUEST_CODE) GalleryFragment.ACTION_EDIT else GalleryFragment.ACTION_PREVIEW
                GalleryFragment.showGallery(requireActivity(), action = action, from = "main_page")
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause, so the time between resume and pause is recorded for
        // "home".
        MobclickAgent.onPageStart("home")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("home")
    }
}
