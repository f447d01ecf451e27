/*
 * Shows the saved edit with share and close buttons and a native ad. It is built with the host's
 * contract and the saved file. Both the close button and the system back call
 * editContract.onBack(this, true), so the host removes this screen and leaves the edit screen. A
 * page-view event is logged each time the view is inflated.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import java.io.File
import kotlinx.android.synthetic.main.fragment_edit_save_success.view.*
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper.NativeAd.SaveEditImageEndNativeAd
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper.EditEvent
import selfie.camera.photo.snap.instagram.filter.beauty.utils.shareFile

class EditSaveSuccessFragment(private val editContract: EditContract, private val file: File) :
    Fragment() {

    companion object {
        fun newInstance(editContract: EditContract, file: File): EditSaveSuccessFragment {
            return EditSaveSuccessFragment(editContract, file)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This callback is added after the host's, so the dispatcher calls it first while this
        // screen is started, and back closes this screen instead of reaching the editor's cancel
        // logic.
        requireActivity().onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onClose()
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        EditEvent.editSavedPv()
        return inflater.inflate(
            R.layout.fragment_edit_save_success,
            container,
            false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadAd()
        Glide.with(this).load(file).into(requireView().photoImageView)
        requireView().shareButton.setOnClickListener {
            // The saved file is passed to the shareFile helper, and then the share click is
            // logged.
            file.shareFile()
            EditEvent.editSavedShareClick()
        }
        requireView().closeButton.setOnClickListener {
            onClose()
        }
    }

    private fun loadAd() {
        // A new native ad object loads into adRootView each time the view is created.
        SaveEditImageEndNativeAd().loadAd(requireView().adRootView)
    }

    private fun onClose() {
        editContract.onBack(this, true)
    }
}
