/*
 * Builds the settings screen: navigation rows, a shutter-sound switch and a notification-tools
 * switch, tied to one click handler or to inline listeners. Each switch is first set from its
 * stored value and only then given a listener, so restoring the state writes nothing back, and
 * later toggles are saved at once. The notification switch also shows or closes the notification
 * and logs an event when it is turned off. onResume and onPause bracket the screen for page
 * analytics.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.umeng.analytics.MobclickAgent
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.service.NotificationService
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.utils.goGPMarket
import selfie.camera.photo.snap.instagram.filter.beauty.utils.showToast
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView

class SettingsFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AlphaImageView>(R.id.backView).setOnClickListener(this)
        requireView().findViewById<AlphaTextView>(R.id.qualityView).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.soundView).setOnClickListener(this)
        requireView().findViewById<AlphaTextView>(R.id.clearCacheView)
            .setOnClickListener(this)
        requireView().findViewById<AlphaTextView>(R.id.likeUsView).setOnClickListener(this)
        requireView().findViewById<AlphaTextView>(R.id.aboutView).setOnClickListener(this)
        // isChecked is set before the listener is attached, so this initial sync does not call
        // setShutterSound.
        requireView().findViewById<Switch>(R.id.soundSwitch).isChecked =
            MagiCameraEngine.getShutterSound(requireContext())
        requireView().findViewById<Switch>(R.id.soundSwitch)
            .setOnCheckedChangeListener { _, isCheck ->
                MagiCameraEngine.setShutterSound(requireContext(), isCheck)
            }

        requireView().findViewById<Switch>(R.id.notificationSwitch).isChecked =
            NotificationService.isNotificationToolsShow(requireContext())
        requireView().findViewById<Switch>(R.id.notificationSwitch)
            .setOnCheckedChangeListener { _, isCheck ->
                NotificationService.setNotificationTools(requireContext(), isCheck)
                // The preference is stored before either branch runs. Turning the switch on calls
                // update; turning it off calls close and then records the close event.
                if (isCheck) {
                    NotificationService.update(requireContext())
                } else {
                    NotificationService.close(requireContext())
                    StatisticalWrapper.OtherEvent.notificationBarClose()
                }
            }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backView -> {
                Navigation.findNavController(v).navigateUp()
            }
            R.id.qualityView -> {
                // Moves to the quality screen through a navigation graph action; navigate throws
                // if the current destination has no such action.
                Navigation.findNavController(v).navigate(R.id.action_settingsFragment_to_photoQualityFragment)
            }
            R.id.soundView -> {
                // Tapping the row flips the switch, which fires the checked-change listener above,
                // so that listener saves the new sound choice rather than this code.
                requireView().findViewById<Switch>(R.id.soundSwitch).apply {
                    isChecked = !requireView().findViewById<Switch>(R.id.soundSwitch).isChecked
                }
            }
            R.id.clearCacheView -> {
                // The toast is posted on the row view with a 500 ms delay, so it appears on the UI
                // thread half a second after the tap.
                requireView().findViewById<AlphaTextView>(R.id.clearCacheView).postDelayed({
                    showToast(R.string.setting_clear_cache_success)
                }, 500)
            }
            R.id.likeUsView -> {
                goGPMarket(requireContext())
            }
            R.id.aboutView -> {
                Navigation.findNavController(v).navigate(R.id.action_settingsFragment_to_aboutFragment)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts page tracking under the name "setting". onPause ends it with the same name, and
        // the two names must match for the page's start and end to pair up.
        MobclickAgent.onPageStart("setting")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("setting")
    }
}
