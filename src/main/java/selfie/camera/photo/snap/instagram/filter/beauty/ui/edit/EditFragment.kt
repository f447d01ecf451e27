/*
 * Runs a photo editing screen. It loads the image path from the arguments into the preview, opens
 * crop, adjust, filter and text tools in an overlay container, and gets updated bitmaps and close
 * requests back through the EditContract callbacks. The latest bitmap is kept in imageBitmap and
 * handed to each tool. onChanged marks unsaved edits, so cancelling then asks for confirmation.
 * Done saves the bitmap to a file, shows a loading animation for three seconds with the buttons
 * disabled, and then shows either an interstitial ad or the save-success screen; closing the ad
 * also opens that screen.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent
import java.io.File
import kotlinx.android.synthetic.main.fragment_edit.view.*
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper.InterstitialAd.SaveEditImageInterstitialAd
import selfie.camera.photo.snap.instagram.filter.beauty.ad.InterstitialAdCloseCallback
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper.EditEvent
import selfie.camera.photo.snap.instagram.filter.beauty.ui.base.BaseNavigationFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.adjust.EditAdjustFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.crop.EditCropFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.filter.EditFilterFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.text.EditTextFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.saveBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.view.BottomSheetDialog

class EditFragment : BaseNavigationFragment(), View.OnClickListener, EditContract {

    companion object {

        /**
         * Puts the image path under IMAGE_URI, which initView reads back as a file path, then
         * records where the user came from for analytics.
         */
        fun showEdit(activity: Activity, imageUri: String, from: String) {
            val bundle = bundleOf(IMAGE_URI to imageUri)
            Navigation.findNavController(
                activity, R.id.nav_host_fragment
            ).navigate(R.id.editFragment, bundle)
            EditEvent.openEdit(from)
        }

        private const val IMAGE_URI = "image_uri"
    }

    /**
     * Stays null until a tool reports a result through onBitmapUpdate; onDone only saves when it
     * is non-null.
     */
    private var imageBitmap: Bitmap? = null
    private var imageUri: String? = null
    /**
     * Set only by onChanged; cancel uses it to choose between the discard dialog and leaving at
     * once.
     */
    private var isChanged: Boolean = false
    /**
     * True during the three-second wait in onDone, so back presses and the cancel button are
     * ignored then.
     */
    private var isSaving: Boolean = false
    private lateinit var saveEditImageInterstitialAd: SaveEditImageInterstitialAd
    /**
     * Written in onDone before the delayed step; both that step and the ad close callback read it
     * with !!, so they rely on onDone having run first.
     */
    private var saveFile: File? = null

    override fun getLayoutId() = R.layout.fragment_edit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this fragment's lifecycle, so back presses reach onCancel only while the
        // fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onCancel()
                }
            })
    }

    override fun initView(view: View) {
        super.initView(view)
        arguments?.getString(IMAGE_URI).let {
            imageUri = it
            Glide.with(this).load(File(it!!)).into(requireView().srcImageView)
        }

        requireView().cancelButton.setOnClickListener(this)
        requireView().doneButton.setOnClickListener(this)

        requireView().cropButton.setOnClickListener(this)
        requireView().adjustButton.setOnClickListener(this)
        requireView().filterButton.setOnClickListener(this)
        requireView().textButton.setOnClickListener(this)
    }

    override fun initData() {
        super.initData()
        // Created here because onDone and onDestroyView both use this lateinit property, so
        // initData must run before either of them.
        saveEditImageInterstitialAd = SaveEditImageInterstitialAd()
        saveEditImageInterstitialAd.setInterstitialAdCloseCallback(object :
            InterstitialAdCloseCallback {
            override fun onInterstitialAdClose() {
                showFragment(EditSaveSuccessFragment.newInstance(this@EditFragment, saveFile!!))
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelButton -> {
                onCancel()
            }
            R.id.doneButton -> {
                onDone()
                EditEvent.editDoneClick()
            }
            R.id.cropButton -> {
                // Each tool gets this fragment as its contract, the original path, and the current
                // bitmap, which is null before any edit has been reported.
                showFragment(EditCropFragment.newInstance(this, imageUri, imageBitmap))
                EditEvent.cropClick()
            }
            R.id.adjustButton -> {
                showFragment(EditAdjustFragment.newInstance(this, imageUri, imageBitmap))
                EditEvent.adjustClick()
            }
            R.id.filterButton -> {
                showFragment(EditFilterFragment.newInstance(this, imageUri, imageBitmap))
                EditEvent.filterClick()
            }
            R.id.textButton -> {
                showFragment(EditTextFragment.newInstance(this, imageUri, imageBitmap))
                EditEvent.textClick()
            }
        }
    }

    private fun onCancel() {
        if (!isSaving) {
            cancel()
        }
    }

    /**
     * With no edits reported, back or cancel leaves straight away; after any onChanged call, the
     * user must confirm discarding first.
     */
    private fun cancel() {
        if (isChanged) {
            showConfirmationDialog()
        } else {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigateUp()
        }
    }

    private fun onDone() {
        isSaving = true
        enableButtons(false)
        requireView().loadingView.visibility = View.VISIBLE
        requireView().loadingView.playAnimation()

        // With no edit reported, imageBitmap is null, so Done just navigates up without saving
        // anything.
        if (imageBitmap != null) {
            // Loading starts before the save so the ad has the full 3000 ms delay to become ready.
            saveEditImageInterstitialAd.loadAd()
            saveFile = imageBitmap!!.saveBitmap()
            // After the loading delay, show the interstitial if ready, otherwise the saved result
            requireView().doneButton.postDelayed({
                // The screen may be gone by now, as when the activity was replaced.
                if (view == null) return@postDelayed
                // State and buttons are restored before either result screen opens, so the editor
                // can be used again once that screen is closed.
                isSaving = false
                requireView().loadingView.visibility = View.GONE
                enableButtons(true)
                if (saveEditImageInterstitialAd.canShowAd()) {
                    saveEditImageInterstitialAd.showAd()
                } else {
                    showFragment(EditSaveSuccessFragment.newInstance(this, saveFile!!))
                }
            }, 3000)
        } else {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigateUp()
        }
    }

    private fun enableButtons(isEnable: Boolean) {
        requireView().doneButton.isEnabled = isEnable
        requireView().cancelButton.isEnabled = isEnable
        requireView().cropButton.isEnabled = isEnable
        requireView().adjustButton.isEnabled = isEnable
        requireView().filterButton.isEnabled = isEnable
        requireView().textButton.isEnabled = isEnable
    }

    override fun onBitmapUpdate(bitmap: Bitmap) {
        if (bitmap != imageBitmap) {
            imageBitmap = bitmap
        }
        // The preview is reloaded with the given bitmap even when it is the one already stored.
        Glide.with(this).load(bitmap).into(requireView().srcImageView)
    }

    /**
     * Tools and the success screen call this to close themselves. The container goes back to
     * ignoring touches, and isFinish true also leaves the edit screen.
     */
    override fun onBack(fragment: Fragment, isFinish: Boolean) {
        requireView().fragmentContainer.isClickable = false
        requireView().fragmentContainer.isFocusable = false
        childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        if (isFinish) {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigateUp()
        }
    }

    override fun onChanged() {
        isChanged = true
    }

    /**
     * The container is made clickable and focusable so the overlay takes touches meant for it, not
     * for the buttons under it. replace keeps only one child at a time, and
     * commitAllowingStateLoss lets the commit go ahead even after state has been saved, as can
     * happen when the ad callback fires.
     */
    private fun showFragment(fragment: Fragment) {
        requireView().fragmentContainer.isClickable = true
        requireView().fragmentContainer.isFocusable = true
        childFragmentManager.beginTransaction().addToBackStack(javaClass.simpleName)
            .replace(R.id.fragmentContainer, fragment, fragment.javaClass.simpleName)
            .commitAllowingStateLoss()
    }

    private fun showConfirmationDialog() {
        // The sheet has a single item; tapping it leaves the edit screen and drops the unsaved
        // edits.
        val bottomSheetDialog = BottomSheetDialog(context, true)
        bottomSheetDialog.addSheetItem(resources.getString(R.string.edit_discard_changes),
            BottomSheetDialog.SheetItemTextStyle("#FF4A54"),
            object : BottomSheetDialog.OnSheetItemClickListener {
                override fun onClick(view: View, position: Int) {
                    Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
                        .navigateUp()
                }
            })
        bottomSheetDialog.show()
        EditEvent.notSavePopupPv()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ad object is released together with the view.
        saveEditImageInterstitialAd.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause, so the analytics page "edit" is timed only while the
        // screen is in the foreground.
        MobclickAgent.onPageStart("edit")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("edit")
    }
}
