/*
 * Runs the camera screen: a MagiCameraEngine draws the preview into a FocusTextureView, and the
 * fragment wires the shutter, flash, lens, zoom, focus and filter controls to it. Taken photos are
 * put at the front of photoList, which initData fills from the media store. The gallery thumbnail
 * shows the first item of that list, and tapping it opens PhotoPreviewPopup. The preview and back
 * navigation both go through interstitial ads: an ad is shown if it is ready, and its close
 * callback then does the same step the no-ad branch does at once. Analytics record page time,
 * camera open and close, and each control used.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.camera

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.camera.core.CameraX
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.navigation.Navigation

import com.bumptech.glide.Glide
import com.umeng.analytics.MobclickAgent

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ad.InterstitialAdCloseCallback
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.base.BaseNavigationFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.preview.PhotoPreviewPopup
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getScreenWidth
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasPermission
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaUtils
import selfie.camera.photo.snap.instagram.filter.beauty.view.FocusTextureView
import selfie.camera.photo.snap.instagram.filter.beauty.view.RadiusImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView
import selfie.camera.photo.snap.instagram.filter.beauty.view.listener.SimpleOnSeekBarChangeListener
import selfie.camera.photo.snap.instagram.filter.beauty.view.listener.SimpleViewPropertyAnimatorListener
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnPhotoDeleteCallback
import selfie.camera.photo.snap.instagram.filter.beauty.view.recycler.FilterRecyclerView
import kotlin.math.roundToInt

class CameraFragment : BaseNavigationFragment(), View.OnClickListener {

    /**
     * Replaced in both initView and onViewReCreated, so callers always reach the engine tied to
     * the current TextureView.
     */
    private lateinit var magiCameraEngine: MagiCameraEngine
    /**
     * Newest photo first; index 0 drives both the thumbnail and the position the preview opens at.
     */
    private var photoList = ArrayList<MediaModel>()
    private lateinit var cameraToPreviewInterstitialAd: AdWrapper.InterstitialAd.CameraToPreviewInterstitialAd
    private lateinit var cameraToHomeInterstitialAd: AdWrapper.InterstitialAd.CameraToHomeInterstitialAd
    private var lastPhoto: File? = null

    /**
     * Set in initView; onDetach reports the time elapsed since then as the camera session length.
     */
    private var startTime = 0L
    /**
     * filterType, lensFacing and flashMode mirror the user's choices so that onViewReCreated can
     * build a new engine with the same state.
     */
    private var filterType = MagiFilterType.NONE
    private var lensFacing = CameraX.LensFacing.BACK
    // 0 = auto, 1 = on, 2 = off
    private var flashMode = 2
    override fun getLayoutId(): Int {
        return R.layout.fragment_camera
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bound to this fragment's lifecycle, so the callback only takes back presses while the
        // fragment is started; onBack may show an ad before navigating up.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBack()
            }
        })
    }

    override fun onViewReCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewReCreated(view, savedInstanceState)
        val textureView = view.findViewById<FocusTextureView>(R.id.textureView)
        // Unlike initView, this passes the stored filter, lens and flash mode so a rebuilt view
        // keeps the user's settings.
        magiCameraEngine = MagiCameraEngine(textureView, this, filterType, lensFacing)
        magiCameraEngine.setFlashMode(flashMode)
        textureView.setCameraEngine(magiCameraEngine)
    }

    override fun initView(view: View) {
        super.initView(view)
        // Ads are loaded here, before any control can need them, because onBack and the gallery
        // tap call canShowAd on both.
        startTime = System.currentTimeMillis()
        initAds()
        val textureView = view.findViewById<FocusTextureView>(R.id.textureView)
        magiCameraEngine = MagiCameraEngine(textureView, this)
        textureView.setCameraEngine(magiCameraEngine)
        setFocusAnim()
        setZoomAnim()
        initFilterRecycler()
        // Off is marked as the selected flash option to match the flashMode default of 2.
        view.findViewById<AlphaTextView>(R.id.flashOff).isActivated = true
        view.findViewById<AlphaImageView>(R.id.closeView).setOnClickListener(this)
        view.findViewById<AlphaImageView>(R.id.flashView).setOnClickListener(this)
        view.findViewById<AlphaTextView>(R.id.flashAuto).setOnClickListener(this)
        view.findViewById<AlphaTextView>(R.id.flashOn).setOnClickListener(this)
        view.findViewById<AlphaTextView>(R.id.flashOff).setOnClickListener(this)
        view.findViewById<AlphaImageView>(R.id.filterView).setOnClickListener(this)
        view.findViewById<AlphaImageView>(R.id.facingView).setOnClickListener(this)
        view.findViewById<AlphaImageView>(R.id.captureButton).setOnClickListener(this)
        view.findViewById<RadiusImageView>(R.id.galleryView).setOnClickListener(this)
    }

    override fun initData() {
        super.initData()
        // Replaces photoList, which saveSuccess and openPreview read. With read permission it lists
        // up to the 100 latest images; without it only the art photos.
        GlobalScope.launch(Dispatchers.Main) {
            photoList = if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                MediaUtils.listImageInBucketAsync(null, 0, 100).await()
            } else {
                MediaUtils.getArtPhotoAsync().await()
            }
            // The user may have left the camera while the list loaded.
            if (view == null) return@launch

            val lastPhotoModel = photoList.firstOrNull()
            if (lastPhotoModel != null) {
                lastPhoto = File(lastPhotoModel.imageUri)
                updateGalleryThumbnail(lastPhoto)
            } else {
                lastPhoto = null
                updateGalleryThumbnail(lastPhoto)
            }

        }
    }

    override fun onDetach() {
        super.onDetach()
        StatisticalWrapper.CameraEvent.closeCamera(System.currentTimeMillis() - startTime)
    }

    private fun initAds() {
        // Each ad's close callback finishes the action the ad interrupted: opening the preview, or
        // navigating up to home.
        cameraToPreviewInterstitialAd = AdWrapper.InterstitialAd.CameraToPreviewInterstitialAd()
        cameraToHomeInterstitialAd = AdWrapper.InterstitialAd.CameraToHomeInterstitialAd()
        cameraToPreviewInterstitialAd.setInterstitialAdCloseCallback(object : InterstitialAdCloseCallback {
            override fun onInterstitialAdClose() {
                openPreview()
            }
        })
        cameraToHomeInterstitialAd.setInterstitialAdCloseCallback(object : InterstitialAdCloseCallback {
            override fun onInterstitialAdClose() {
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigateUp()
            }
        })
        cameraToPreviewInterstitialAd.loadAd()
        cameraToHomeInterstitialAd.loadAd()
    }

    private fun setZoomAnim() {
        // Each seek bar step is 0.1x above 1x, so maxZoomLevel 4 gives max 30.
        requireView().findViewById<SeekBar>(R.id.zoomSeekBar).max = ((magiCameraEngine.maxZoomLevel - 1) * 10).toInt()
        requireView().findViewById<SeekBar>(R.id.zoomSeekBar).setOnSeekBarChangeListener(object : SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 15 maps to (15 + 10) / 10 = 2.5x; progress 0 is 1x.
                requireView().findViewById<FocusTextureView>(R.id.textureView).setZoomLevel((progress + 10) / 10f)
                // Shows the level the engine reports, read after the texture view was given the
                // new level.
                requireView().findViewById<TextView>(R.id.zoomLevel).text = "${magiCameraEngine.zoomLevel}x"
            }
        })

        requireView().findViewById<FocusTextureView>(R.id.textureView).setOnZoomingListener(object : FocusTextureView.OnZoomingListener {
            override fun finishZoom() {
                // Both views fade out over 400 ms; only the seek bar's animation has a listener,
                // and it cleans up for both.
                ViewCompat.animate(requireView().findViewById(R.id.zoomLevel))
                        .alpha(0f)
                        .setDuration(400L)
                        .start()
                ViewCompat.animate(requireView().findViewById(R.id.zoomSeekBar))
                        .alpha(0f)
                        .setDuration(400L)
                        .setListener(object : SimpleViewPropertyAnimatorListener() {
                            override fun onAnimationEnd(view: View?) {
                                // Alpha is put back to 1 and the group hidden instead, so the next
                                // zoom shows the views fully opaque.
                                requireView().findViewById<SeekBar>(R.id.zoomSeekBar).alpha = 1f
                                requireView().findViewById<TextView>(R.id.zoomLevel).alpha = 1f
                                requireView().findViewById<Group>(R.id.zoomGroup).visibility = View.GONE
                            }
                        })
                        .start()
            }

            override fun zooming(level: Float) {
                // The zoom overlay is not shown while the filter panel is open.
                if (requireView().findViewById<Group>(R.id.filtersGroup).visibility == View.VISIBLE) {
                    return
                }
                requireView().findViewById<Group>(R.id.zoomGroup).visibility = View.VISIBLE
                // Inverse of the seek bar mapping: 2.5x gives (2.5 - 1) * 10 = 15. Rounded, as
                // float error gives 3.9999998 for 1.4x.
                requireView().findViewById<SeekBar>(R.id.zoomSeekBar).progress = ((level - 1) * 10).roundToInt()
                requireView().findViewById<TextView>(R.id.zoomLevel).text = "${level}x"

            }
        })
    }

    private fun setFocusAnim() {
        requireView().findViewById<FocusTextureView>(R.id.textureView).setOnFocusingListener(object : FocusTextureView.OnFocusingListener {
            override fun finishFocus() {
                ViewCompat.animate(requireView().findViewById(R.id.focusImage))
                        .alpha(0.6f)
                        .setDuration(200L)
                        .start()
            }

            override fun focusing(x: Float, y: Float) {
                // The ring is centred on the tap point, then shrinks from 1.5x to 0.8x over 200
                // ms; finishFocus later dims it to 0.6.
                requireView().findViewById<ImageView>(R.id.focusImage).let {
                    it.x = x - it.width / 2f
                    it.y = y - it.height / 2f
                    it.visibility = View.VISIBLE
                    it.scaleX = 1.5f
                    it.scaleY = 1.5f
                    it.alpha = 1f
                    ViewCompat.animate(it)
                            .scaleX(0.8f)
                            .scaleY(0.8f)
                            .setDuration(200L)
                            .start()
                }
            }

            override fun focusGone() {
                // Safe-call on the lookup, so this is a no-op when the view has no such image.
                requireView().findViewById<ImageView>(R.id.focusImage)?.visibility = View.GONE
            }
        })
    }

    private fun initFilterRecycler() {
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        layoutManager.orientation = androidx.recyclerview.widget.RecyclerView.HORIZONTAL
        requireView().findViewById<FilterRecyclerView>(R.id.filterRecycler).layoutManager = layoutManager

        val adapter = MagiFilterAdapter(context)
        requireView().findViewById<FilterRecyclerView>(R.id.filterRecycler).adapter = adapter

        adapter.setOnFilterChangeListener(object : MagiFilterAdapter.OnFilterChangeListener {
            override fun onFilterChanged(childView: View, filterType: MagiFilterType, name: String) {
                this@CameraFragment.filterType = filterType
                // setFilter returns whether a real filter is active; that lights up the filter
                // button.
                val isFilter = this@CameraFragment.magiCameraEngine.setFilter(filterType)
                requireView().findViewById<AlphaImageView>(R.id.filterView).isActivated = isFilter
                requireView().findViewById<TextView>(R.id.filterName).text = name
                // Scrolls so the tapped item sits centred: with a 1080 px screen, a 200 px item at
                // x = 700 gives 700 - (1080 - 200) / 2 = 260 px to the right.
                val scrollBy = (childView.x - (getScreenWidth() - childView.width) / 2).toInt()
                requireView().findViewById<FilterRecyclerView>(R.id.filterRecycler).smoothScrollBy(scrollBy, 0)
            }
        })
    }

    private fun showFlashType() {
        // Hides the other top buttons so the flash button can slide over and the mode options can
        // take their place.
        requireView().findViewById<Group>(R.id.topActionGroup).visibility = View.GONE

        val screenWidth = getScreenWidth()
        val flashView = requireView().findViewById<AlphaImageView>(R.id.flashView)
        // Half the free width beside the button, less 20dp, e.g. (1080 - 100) / 2 = 490 px minus
        // dp2px(20f); the button moves left by that much.
        val deltaWidth = (screenWidth - flashView.width) / 2f - dp2px(20f)
        ViewCompat.animate(flashView).translationX(-deltaWidth).start()
        // The options appear only after ANIMATION_FLASH_MILLIS, once the button has had time to
        // move aside.
        requireView().findViewById<Group>(R.id.flashGroup).postDelayed({
            requireView().findViewById<Group>(R.id.flashGroup).visibility = View.VISIBLE
        }, ANIMATION_FLASH_MILLIS)

    }

    /**
     * Reverses showFlashType and sets the button icon from the mode: 0 auto, 1 on, 2 off; any
     * other value leaves the icon unchanged.
     */
    private fun closeFlashType(flashType: Int) {
        requireView().findViewById<Group>(R.id.flashGroup).visibility = View.GONE
        ViewCompat.animate(requireView().findViewById<AlphaImageView>(R.id.flashView))
                .translationX(0f)
                .setDuration(ANIMATION_FLASH_MILLIS)
                .start()
        // The other top buttons return only after the 200 ms slide back, so they don't overlap the
        // moving flash button.
        requireView().findViewById<Group>(R.id.topActionGroup).postDelayed({
            requireView().findViewById<Group>(R.id.topActionGroup).visibility = View.VISIBLE
        }, ANIMATION_FLASH_MILLIS)

        when (flashType) {
            0 -> requireView().findViewById<AlphaImageView>(R.id.flashView).setImageResource(R.drawable.ic_flash_auto)
            1 -> requireView().findViewById<AlphaImageView>(R.id.flashView).setImageResource(R.drawable.ic_flash_on)
            2 -> requireView().findViewById<AlphaImageView>(R.id.flashView).setImageResource(R.drawable.ic_flash_off)
        }
    }


    private fun takePhoto() {
        magiCameraEngine.takePhoto(object : MagiCameraEngine.OnSavePhotoCallback {
            override fun startSave() {
                // A white flash over the preview, starting 100 ms after the save begins and
                // cleared 50 ms later, acts as shutter feedback.
                requireView().findViewById<FocusTextureView>(R.id.textureView).postDelayed({

                    requireView().findViewById<View>(R.id.textureForeground)?.background = ColorDrawable(Color.WHITE)
                    requireView().findViewById<View>(R.id.textureForeground)?.postDelayed({
                        requireView().findViewById<View>(R.id.textureForeground)?.background = null
                    }, ANIMATION_FAST_MILLIS)

                }, ANIMATION_SLOW_MILLIS)

            }

            // Puts the new file at index 0 so it is shown first in both the thumbnail and the
            // preview, in the same newest-first order initData loads.
            override fun saveSuccess(file: File) {
                lastPhoto = file
                val mediaModel = MediaModel()
                mediaModel.imageUri = file.absolutePath
                // The file's modification time serves as the photo's date.
                mediaModel.dateTime = file.lastModified()
                photoList.add(0, mediaModel)
                updateGalleryThumbnail(file)
            }

        })
    }

    /**
     * Also called from initData with a possibly null file when the list is empty. The load is
     * posted to the view's queue, so it runs on the main thread.
     */
    fun updateGalleryThumbnail(file: File?) {
        requireView().findViewById<RadiusImageView>(R.id.galleryView)?.post {
            if (requireView().findViewById<RadiusImageView>(R.id.galleryView) != null) {
                Glide.with(requireView().findViewById<RadiusImageView>(R.id.galleryView))
                        .load(file)
                        .placeholder(R.drawable.shape_camera_thumb)
                        .into(requireView().findViewById<RadiusImageView>(R.id.galleryView))
            }
        }
    }

    private fun openPreview() {
        // The popup gets a copy, so later changes to photoList from new shots or reloads do not
        // alter a list the popup is showing.
        val listModel = arrayListOf<MediaModel>()
        listModel.addAll(photoList)
        // Opens at position 0, the newest photo, using the thumbnail as the anchor view. After a
        // delete, initData reloads the list and the thumbnail from storage.
        PhotoPreviewPopup.showPreview(requireActivity(), PhotoPreviewPopup.FROM_CAMERA, requireView().findViewById(R.id.galleryView), 0, listModel, null, object : OnPhotoDeleteCallback {
            override fun photoDelete(position: Int, model: MediaModel?) {
                initData()
            }
        })
        StatisticalWrapper.GalleryEvent.openPreview("camera")

    }

    private fun onBack() {
        // When the ad is shown, its close callback does the navigateUp, so the user leaves the
        // camera either way.
        if (cameraToHomeInterstitialAd.canShowAd()) {
            cameraToHomeInterstitialAd.showAd()
        } else {
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigateUp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases both ads created in initAds when the view is destroyed.
        cameraToPreviewInterstitialAd.onDestroy()
        cameraToHomeInterstitialAd.onDestroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.captureButton -> {
                takePhoto()
                StatisticalWrapper.CameraEvent.shutterClick()
            }
            R.id.closeView -> onBack()

            R.id.flashView -> {
                // The flash button toggles the options panel; when closing, it passes the engine's
                // current mode so the icon matches what is set.
                if (requireView().findViewById<Group>(R.id.flashGroup).visibility == View.VISIBLE) {
                    closeFlashType(magiCameraEngine.flashMode)
                } else {
                    showFlashType()
                }
            }
            R.id.flashAuto -> {
                // Each flash option sets the engine and the stored flashMode and activates only
                // its own label. The tip icon shows only for mode 1, on.
                magiCameraEngine.setFlashMode(0)
                flashMode = 0
                requireView().findViewById<AlphaTextView>(R.id.flashAuto).isActivated = true
                requireView().findViewById<AlphaTextView>(R.id.flashOn).isActivated = false
                requireView().findViewById<AlphaTextView>(R.id.flashOff).isActivated = false
                requireView().findViewById<ImageView>(R.id.flashTipView).visibility = View.GONE
                closeFlashType(0)
            }
            R.id.flashOn -> {
                magiCameraEngine.setFlashMode(1)
                flashMode = 1
                requireView().findViewById<AlphaTextView>(R.id.flashAuto).isActivated = false
                requireView().findViewById<AlphaTextView>(R.id.flashOn).isActivated = true
                requireView().findViewById<AlphaTextView>(R.id.flashOff).isActivated = false
                requireView().findViewById<ImageView>(R.id.flashTipView).visibility = View.VISIBLE
                closeFlashType(1)
            }
            R.id.flashOff -> {
                magiCameraEngine.setFlashMode(2)
                flashMode = 2
                requireView().findViewById<AlphaTextView>(R.id.flashAuto).isActivated = false
                requireView().findViewById<AlphaTextView>(R.id.flashOn).isActivated = false
                requireView().findViewById<AlphaTextView>(R.id.flashOff).isActivated = true
                requireView().findViewById<ImageView>(R.id.flashTipView).visibility = View.GONE
                closeFlashType(2)
            }

            R.id.facingView -> {
                // changeLensFacing returns the new lens after switching, and that is stored for
                // onViewReCreated.
                lensFacing = this.magiCameraEngine.changeLensFacing()
                if (lensFacing == CameraX.LensFacing.FRONT) {
                    // The front lens gets no flash control, so the button and tip are hidden.
                    requireView().findViewById<AlphaImageView>(R.id.flashView).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.flashTipView).visibility = View.GONE
                    StatisticalWrapper.CameraEvent.shiftLensFacing("front")
                } else {
                    requireView().findViewById<AlphaImageView>(R.id.flashView).visibility = View.VISIBLE
                    // Going back to the rear lens brings the tip back only if flash was left on.
                    if (flashMode == 1) {
                        requireView().findViewById<ImageView>(R.id.flashTipView).visibility = View.VISIBLE
                    }
                    StatisticalWrapper.CameraEvent.shiftLensFacing("back")
                }
            }
            R.id.filterView -> {
                // Toggles the filter panel; while it is visible, the zoom overlay in zooming stays
                // hidden.
                if (requireView().findViewById<Group>(R.id.filtersGroup).visibility == View.GONE) {
                    requireView().findViewById<Group>(R.id.filtersGroup).visibility = View.VISIBLE
                    StatisticalWrapper.CameraEvent.filterOpen()
                } else {
                    requireView().findViewById<Group>(R.id.filtersGroup).visibility = View.GONE
                    StatisticalWrapper.CameraEvent.filterClose()
                }
            }
            R.id.galleryView -> {
                // Tapping the thumbnail shows the preview ad if one is ready; closing it opens the
                // preview, otherwise the preview opens at once.
                if (cameraToPreviewInterstitialAd.canShowAd()) {
                    cameraToPreviewInterstitialAd.showAd()
                } else {
                    openPreview()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause so the analytics time covers only the time the camera
        // screen is in the foreground.
        MobclickAgent.onPageStart("camera")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("camera")
    }

    companion object {
        private const val ANIMATION_FAST_MILLIS = 50L
        private const val ANIMATION_SLOW_MILLIS = 100L
        private const val ANIMATION_FLASH_MILLIS = 200L


        /**
         * Always navigates from the home destination. If home is not current, or there is no
         * destination, the back stack is popped to home and home is kept, so actionId, which
         * defaults to the home-to-camera action, is valid. `from` tags the openCamera analytics
         * event.
         */
        fun showCamera(activity: Activity, actionId: Int = R.id.action_homeFragment_to_cameraFragment, from: String) {
            val navController = Navigation.findNavController(activity, R.id.nav_host_fragment)
            if (navController.currentDestination == null || navController.currentDestination!!.id != R.id.homeFragment) {
                navController.popBackStack(R.id.homeFragment, false)
            }
            StatisticalWrapper.CameraEvent.openCamera(from)
            navController.navigate(actionId)
        }
    }

}
