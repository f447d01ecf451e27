/*
 * Shows an about screen whose back, privacy and terms rows all go to one onClick handler, and
 * fills a version label from a format string resource. The layout is inflated in onCreateView.
 * Listeners and text are set in onViewCreated, when the view exists and requireView succeeds.
 * onClick then either pops the navigation stack or hands a fixed address to openUrl.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.utils.openUrl
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView

class AboutFragment : Fragment(), View.OnClickListener {

    /**
     * Fixed addresses that onClick passes to openUrl; they sit in the companion, so every instance
     * shares them.
     */
    companion object {
        private const val TERMS_URL = "https://app.example/terms"
        private const val PRIVACY_URL = "https://app.example/privacy"
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AlphaTextView>(R.id.backView).setOnClickListener(this)
        requireView().findViewById<AlphaTextView>(R.id.privacyView).setOnClickListener(this)
        requireView().findViewById<AlphaTextView>(R.id.termsView).setOnClickListener(this)
        // The version value is put into the resource format string with String.format, which uses
        // the default locale.
        requireView().findViewById<TextView>(R.id.appVersion).text =
                String.format(resources.getString(R.string.app_version_format), "1.0.7")
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed here matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.backView -> {
                Navigation.findNavController(v).navigateUp()
            }
            R.id.privacyView -> {
                openUrl(requireContext(), PRIVACY_URL)
            }
            R.id.termsView -> {
                openUrl(requireContext(), TERMS_URL)
            }
        }
    }
}
