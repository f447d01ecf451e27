/*
 * Lets the user pick one of two capture qualities stored by MagiCameraEngine and marks the chosen
 * row with a check icon. When the view is created, the stored mode is read and the matching check
 * is shown. A row click updates the checks and then writes the new mode, so the screen and the
 * stored setting stay in step. showHigh and showLow each show one check and hide the other, so at
 * most one is visible.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView

class PhotoQualityFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photo_quality, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AlphaTextView>(R.id.backView).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.highView).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.lowView).setOnClickListener(this)
        // Capture mode 0 is high quality, 1 is low quality
        when (MagiCameraEngine.getCaptureModeType(requireContext())) {
            // Any other stored value matches neither branch, so both checks keep the visibility
            // set in the layout.
            0 -> {
                showHigh()
            }
            1 -> {
                showLow()
            }
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backView -> {
                Navigation.findNavController(v).navigateUp()
            }
            R.id.highView -> {
                // The checks are updated before the mode is saved; onViewCreated reads the saved
                // value the next time this screen opens.
                showHigh()
                MagiCameraEngine.setCaptureMode(requireContext(), 0)
            }
            R.id.lowView -> {
                showLow()
                MagiCameraEngine.setCaptureMode(requireContext(), 1)
            }
        }
    }

    /**
     * Looks up views through requireView on each call, so it may run only while the view exists,
     * as it does from onViewCreated and onClick.
     */
    private  fun showHigh(){
        requireView().findViewById<ImageView>(R.id.highCheckView).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.lowCheckView).visibility = View.GONE
    }
    
    private fun showLow(){
        requireView().findViewById<ImageView>(R.id.highCheckView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.lowCheckView).visibility = View.VISIBLE
    }
}
