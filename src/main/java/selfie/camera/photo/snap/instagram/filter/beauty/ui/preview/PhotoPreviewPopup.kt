/*
 * Shows a list of media in a full-screen pager over a white background, with share, delete, edit
 * and gallery or camera navigation. When a source thumbnail is given, a snapshot of it animates
 * from the thumbnail's window rectangle to fill the container on show, and back to the thumbnail
 * on dismiss, while the pager stays hidden. The builder setters fill photoList, photoIndex,
 * srcView and srcViewRect, and initPopupContent builds the views from them. Paging, dragging,
 * tapping and deleting all read and update the shared photoIndex, photoList, bgColor and
 * isFullScreen. A delete can wait for an interstitial ad to close before the list entry is
 * removed.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.preview

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.ChangeTransform
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.umeng.analytics.MobclickAgent

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ad.InterstitialAdCloseCallback
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.deleteFile
import selfie.camera.photo.snap.instagram.filter.beauty.utils.isLongPicture
import selfie.camera.photo.snap.instagram.filter.beauty.utils.notificationMedia
import selfie.camera.photo.snap.instagram.filter.beauty.utils.shareFile
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import selfie.camera.photo.snap.instagram.filter.beauty.view.BottomSheetDialog
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.HackyViewPager
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnPhotoDeleteCallback
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnSrcViewUpdateListener
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.PhotoViewContainer
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.photoview.PhotoView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.BasePopupView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.OnDragChangeListener
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.PopupStatus
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.popupview.XPopup

/**
 * The from value chooses the button set. FROM_GALLERY shows the edit button and prepares the
 * delete ad. Any other value shows the all-photos and camera edit buttons.
 */
class PhotoPreviewPopup(private val activity: Activity, private val from: Int) : BasePopupView(activity),
    OnDragChangeListener, View.OnClickListener {

    companion object {
        const val FROM_GALLERY = 1001
        const val FROM_CAMERA = 1002

        /**
         * Applies every setter before show(). A null srcView gives a preview that appears and
         * closes without the thumbnail transition.
         */
        fun showPreview(
            activity: Activity,
            from: Int,
            srcView: ImageView?,
            position: Int,
            photoList: ArrayList<MediaModel>,
            updateCallback: OnSrcViewUpdateListener?,
            deleteCallback: OnPhotoDeleteCallback?
        ) {
            PhotoPreviewPopup(activity, from)
                .setSrcView(srcView, position)
                .setPhotoList(photoList)
                .setSrcViewUpdateListener(updateCallback)
                .setPhotoDeleteCallback(deleteCallback)
                .show()
        }
    }

    /**
     * The thumbnail the preview grows from and shrinks back into. Setting it to null makes
     * doShowAnimation and doDismissAnimation take their instant paths. The edit and all-photos
     * buttons and onDismiss clear it.
     */
    private var srcView: ImageView? = null

    /**
     * Index of the page on screen. setSrcView seeds it and onPageSelected updates it. Edit, share
     * and delete use it to index photoList, so it must stay within the list's bounds.
     */
    internal var photoIndex = 0

    /**
     * Weekday name and 12-hour clock in the device locale, for example "Monday" and "3:05 PM".
     */
    @JvmField
    internal val photoWeekFormat = SimpleDateFormat("EEEE", Locale.getDefault())
    @JvmField
    internal val photoTimeFormat = SimpleDateFormat("h:mm aa", Locale.getDefault())
    /**
     * setPhotoList stores the caller's list itself, so the removals in notifyDeleteData also
     * change the caller's list.
     */
    internal var photoList = ArrayList<MediaModel>()
    /**
     * Window coordinates of srcView taken in setSrcView. This is where the snapshot starts on show
     * and where it ends on dismiss.
     */
    private var srcViewRect = Rect()
    private var argbEvaluator = ArgbEvaluator()

    /**
     * Overlay PhotoView that addOrUpdateSnapshot adds to the container once. It is animated while
     * the pager is hidden and made invisible once the show transition ends.
     */
    @JvmField
    internal var snapshotView: PhotoView? = null

    /**
     * Assigned only in initPagerView, so notifyDeleteData must not run while the empty layout is
     * showing.
     */
    private lateinit var photoPagerAdapter: PhotoViewAdapter

    @JvmField
    internal var srcViewUpdateListener: OnSrcViewUpdateListener? = null

    /**
     * Current container colour: white at start, then switched between white and black by
     * onFullScreenChanged. The show fade ends at this colour and the drag fade starts from it.
     */
    @JvmField
    internal var bgColor = 0

    /**
     * True while the bars are hidden on a black background. onFullScreenChanged reads it before
     * flipping it.
     */
    @JvmField
    internal var isFullScreen = false
    /**
     * Told about a deleted photo while the entry is still in photoList.
     */
    private var deletePhotoCallback: OnPhotoDeleteCallback? = null
    /**
     * Created only in gallery mode by initAds. Its close callback finishes a pending delete.
     */
    private var previewDeleteInterstitialAd: AdWrapper.InterstitialAd.GalleryPreviewDeleteInterstitialAd? = null
    /**
     * Index saved when the file is deleted, so notifyDeleteData removes that entry even when it
     * runs later, after the ad closes.
     */
    private var deleteIndex = 0

    init {
        bgColor = context.resources.getColor(R.color.white)
    }

    override fun getAnimationDuration(): Int {
        return 0
    }

    /**
     * Starts the analytics page "preview" whenever the layout id is requested.
     */
    override fun getPopupLayoutId(): Int {
        MobclickAgent.onPageStart("preview")
        return R.layout.view_photo_preview
    }

    /**
     * Chooses between the empty state and the pager from photoList. Listeners are attached to all
     * seven buttons either way, though some of them are hidden.
     */
    override fun initPopupContent() {
        super.initPopupContent()
        if (photoList.isEmpty()) {
            initEmptyView()
        } else {
            initPagerView()
        }
        findViewById<AlphaTextView>(R.id.emptyButton).setOnClickListener(this)
        findViewById<AlphaImageView>(R.id.backView).setOnClickListener(this)
        findViewById<AlphaTextView>(R.id.allPhotosView).setOnClickListener(this)
        findViewById<AlphaImageView>(R.id.shareView).setOnClickListener(this)
        findViewById<AlphaImageView>(R.id.deleteView).setOnClickListener(this)
        findViewById<AlphaTextView>(R.id.editButton).setOnClickListener(this)
        findViewById<AlphaTextView>(R.id.cameraPhotoEdit).setOnClickListener(this)
    }

    /**
     * The empty state hides the pager container and leaves share and delete disabled at 0.7 alpha.
     * Only the back and empty buttons remain useful.
     */
    private fun initEmptyView() {
        findViewById<Group>(R.id.emptyGroup).visibility = View.VISIBLE
        findViewById<AlphaTextView>(R.id.allPhotosView).visibility = View.GONE
        findViewById<AlphaTextView>(R.id.editButton).visibility = View.GONE
        findViewById<AlphaImageView>(R.id.shareView).isEnabled = false
        findViewById<AlphaImageView>(R.id.deleteView).isEnabled = false
        findViewById<AlphaImageView>(R.id.shareView).alpha = 0.7f
        findViewById<AlphaImageView>(R.id.deleteView).alpha = 0.7f
        findViewById<ConstraintLayout>(R.id.container)?.setBackgroundColor(bgColor)
        findViewById<PhotoViewContainer>(R.id.photoViewContainer).visibility = View.GONE
    }

    /**
     * Needs photoIndex within photoList, because the labels read that entry right away. The pager
     * starts invisible, and doShowAnimation reveals it once the snapshot has arrived.
     */
    private fun initPagerView() {
        findViewById<Group>(R.id.emptyGroup).visibility = View.GONE
        findViewById<AlphaImageView>(R.id.shareView).isEnabled = true
        findViewById<AlphaImageView>(R.id.deleteView).isEnabled = true
        findViewById<AlphaImageView>(R.id.shareView).alpha = 1f
        findViewById<AlphaImageView>(R.id.deleteView).alpha = 1f
        findViewById<TextView>(R.id.weekText).text = photoWeekFormat.format(photoList[photoIndex].dateTime)
        findViewById<TextView>(R.id.timeText).text = photoTimeFormat.format(photoList[photoIndex].dateTime)
        chooseShowAllPhotosButton()
        findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.setOnDragChangeListener(this)
        photoPagerAdapter = PhotoViewAdapter()
        findViewById<HackyViewPager>(R.id.photoViewPager)?.let { pager ->
            pager.adapter = photoPagerAdapter
            pager.currentItem = photoIndex
            pager.visibility = View.INVISIBLE
        }

        // On each page change this updates photoIndex and the date labels and records the swipe.
        // It also passes the new position and model to the listener, which can answer with
        // updateSrcView so the later fly-back targets the matching thumbnail.
        findViewById<HackyViewPager>(R.id.photoViewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                photoIndex = position
                findViewById<HackyViewPager>(R.id.photoViewPager).post {
                    findViewById<TextView>(R.id.weekText).text = photoWeekFormat.format(photoList[position].dateTime)
                    findViewById<TextView>(R.id.timeText).text = photoTimeFormat.format(photoList[position].dateTime)
                }
                srcViewUpdateListener?.onSrcViewUpdate(this@PhotoPreviewPopup, position, photoList[position])
                StatisticalWrapper.GalleryEvent.slidePreview(isFullScreen)
            }
        })
        addOrUpdateSnapshot()
    }

    /**
     * Also runs again from onFullScreenChanged to restore the buttons that full screen hid. In
     * gallery mode initAds returns early once an ad exists.
     */
    private fun chooseShowAllPhotosButton() {
        if (from == FROM_GALLERY) {
            initAds()
            findViewById<AlphaTextView>(R.id.allPhotosView).visibility = View.GONE
            findViewById<AlphaTextView>(R.id.editButton).visibility = View.VISIBLE
            findViewById<AlphaTextView>(R.id.cameraPhotoEdit).visibility = View.GONE
        } else {
            findViewById<AlphaTextView>(R.id.allPhotosView).visibility = View.VISIBLE
            findViewById<AlphaTextView>(R.id.editButton).visibility = View.GONE
            findViewById<AlphaTextView>(R.id.cameraPhotoEdit).visibility = View.VISIBLE
        }
    }

    /**
     * Runs once. Loading starts straight away so the ad may be ready by the time a delete is
     * confirmed.
     */
    private fun initAds() {
        if (previewDeleteInterstitialAd != null) {
            return
        }
        previewDeleteInterstitialAd = AdWrapper.InterstitialAd.GalleryPreviewDeleteInterstitialAd().apply {
            setInterstitialAdCloseCallback(
                object : InterstitialAdCloseCallback {
                    override fun onInterstitialAdClose() {
                        notifyDeleteData()
                    }
                }
            )
            loadAd()
        }
    }

    /**
     * Without a srcView there is no snapshot. Otherwise a snapshot is created once, sized and
     * placed at srcViewRect with the source's scale type, and shows the current source's drawable.
     */
    private fun addOrUpdateSnapshot() {
        srcView ?: return
        // The snapshot is sized and placed only when it is first created. Later calls from
        // updateSrcView only swap the drawable, while the dismiss transition moves it to the
        // updated srcViewRect.
        if (snapshotView == null) {
            snapshotView = PhotoView(context).also {
                findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.addView(it)
            }
            snapshotView!!.scaleType = srcView!!.scaleType
            snapshotView!!.translationX = srcViewRect.left.toFloat()
            snapshotView!!.translationY = srcViewRect.top.toFloat()
            XPopup.setWidthHeight(snapshotView!!, srcViewRect.width(), srcViewRect.height())
        }
        snapshotView!!.setImageDrawable(srcView?.drawable)
    }

    /**
     * Without a srcView the pager is shown and doAfterShow runs at once. Otherwise the snapshot
     * animates from the thumbnail rectangle to the full container, and onTransitionEnd swaps it
     * for the pager.
     */
    override fun doShowAnimation() {
        if (srcView == null) {
            findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.setBackgroundColor(bgColor)
            findViewById<HackyViewPager>(R.id.photoViewPager)?.visibility = View.VISIBLE
            findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.isReleasing = false
            super.doAfterShow()
            return
        }
        // isReleasing stays true for the whole transition and is cleared in onTransitionEnd.
        findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.isReleasing = true
        snapshotView?.visibility = View.VISIBLE
        // Runs after a post, so the container's width and height are read from a laid-out view.
        snapshotView?.post {
            TransitionManager.beginDelayedTransition(
                snapshotView?.parent as ViewGroup,
                TransitionSet().setDuration(
                    XPopup.getAnimationDuration().toLong()
                ).addTransition(ChangeBounds())
                    .addTransition(ChangeTransform())
                    .addTransition(ChangeImageTransform())
                    .setInterpolator(FastOutSlowInInterpolator())
                    .addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionEnd(transition: Transition) {
                            findViewById<HackyViewPager>(R.id.photoViewPager)?.visibility = View.VISIBLE
                            snapshotView?.visibility = View.INVISIBLE
                            findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.isReleasing = false
                            super@PhotoPreviewPopup.doAfterShow()
                        }
                    })
            )
            // Only changes made after beginDelayedTransition are animated. Translation, size and
            // scale type move together from the thumbnail, for example a 200x200 view at (40,
            // 300), to the container's full size at (0, 0) with FIT_CENTER.
            snapshotView?.translationY = 0f
            snapshotView?.translationX = 0f
            snapshotView?.scaleType = ImageView.ScaleType.FIT_CENTER

            // A missing container gives a size of 0x0.
            val width = findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.width ?: 0
            val height = findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.height ?: 0
            XPopup.setWidthHeight(
                snapshotView,
                width,
                height
            )
            // Fades the background to bgColor over the same duration as the transition.
            animateShadowBg(bgColor)
        }
    }


    /**
     * Interpolates the container colour once per frame, from its current ColorDrawable colour to
     * endColor, with a linear timing of XPopup.getAnimationDuration() milliseconds. Show, dismiss
     * and drag all go through the same ArgbEvaluator.
     */
    internal fun animateShadowBg(endColor: Int) {
        val startColor = (findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.background as? ColorDrawable)?.color
        val va = ValueAnimator.ofFloat(0f, 1f)
        va.addUpdateListener { animation ->
            findViewById<PhotoViewContainer>(R.id.photoViewContainer)
                ?.setBackgroundColor(argbEvaluator.evaluate(animation.animatedFraction, startColor, endColor) as Int)
        }
        va.setDuration(XPopup.getAnimationDuration().toLong())
        va.interpolator = LinearInterpolator()
        va.start()
    }

    /**
     * Without a srcView the popup turns transparent and finishes at once. Otherwise the pager
     * hides and the snapshot, already at full size, shrinks back to srcViewRect with the source's
     * scale type while the background fades to transparent. When the transition ends the popup is
     * finished and the ad is released.
     */
    override fun doDismissAnimation() {
        if (srcView == null) {
            findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.setBackgroundColor(Color.TRANSPARENT)
            doAfterDismiss()
            previewDeleteInterstitialAd?.onDestroy()
            findViewById<HackyViewPager>(R.id.photoViewPager)?.visibility = View.INVISIBLE
            return
        }

        findViewById<HackyViewPager>(R.id.photoViewPager)?.visibility = View.INVISIBLE
        snapshotView?.run {
            visibility = View.VISIBLE
            this@PhotoPreviewPopup.findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.isReleasing = true
            TransitionManager.beginDelayedTransition(
                parent as ViewGroup,
                TransitionSet().setDuration(
                    XPopup.getAnimationDuration().toLong()
                ).addTransition(ChangeBounds())
                    .addTransition(ChangeTransform())
                    .addTransition(ChangeImageTransform())
                    .setInterpolator(FastOutSlowInInterpolator())
                    .addListener(object : TransitionListenerAdapter() {
                        override fun onTransitionEnd(transition: Transition) {
                            doAfterDismiss()
                            previewDeleteInterstitialAd?.onDestroy()
                            this@PhotoPreviewPopup.findViewById<HackyViewPager>(R.id.photoViewPager)?.visibility = View.INVISIBLE
                            visibility = View.VISIBLE

                            this@PhotoPreviewPopup.findViewById<HackyViewPager>(R.id.photoViewPager)?.apply {
                                scaleX = 1f
                                scaleY = 1f
                            }
                            scaleX = 1f
                            scaleY = 1f
                        }
                    })
            )
            // These target values are the end state of the dismiss transition: the position, size
            // and scale type of the thumbnail at the time setSrcView last ran.
            translationY = srcViewRect.top.toFloat()
            translationX = srcViewRect.left.toFloat()
            scaleX = 1f
            scaleY = 1f
            scaleType = srcView?.scaleType
            XPopup.setWidthHeight(
                this,
                srcViewRect.width(),
                srcViewRect.height()
            )
            animateShadowBg(Color.TRANSPARENT)
        }
    }

    /**
     * Only a popup in the Show state gets past the guard. Setting Dismissing right away means
     * repeated calls, such as a drag release after a back press or the last delete, start the
     * animation once.
     */
    override fun dismiss() {
        if (popupStatus != PopupStatus.Show) return
        popupStatus = PopupStatus.Dismissing
        if (srcView != null) {
            val pager = findViewById<HackyViewPager>(R.id.photoViewPager)
            // Copies the zoom and pan of the current item's page onto the snapshot, so the fly-back
            // starts from the zoom the user left the photo at.
            val currentPhotoView = pager?.findViewWithTag<View>(pager.currentItem) as? PhotoView
            // The lookup matches the Int position tag set in instantiateItem. If no page has that
            // tag, the snapshot keeps the matrix it had.
            if (currentPhotoView != null) {
                val suppMatrix = Matrix()
                currentPhotoView.getSuppMatrix(suppMatrix)
                snapshotView?.setSuppMatrix(suppMatrix)
            }
        }
        doDismissAnimation()
    }

    /**
     * Returns this so the calls can be chained as in showPreview.
     */
    fun setPhotoList(photoList: ArrayList<MediaModel>): PhotoPreviewPopup {
        this.photoList = photoList
        return this
    }

    fun setSrcViewUpdateListener(srcViewUpdateListener: OnSrcViewUpdateListener?): PhotoPreviewPopup {
        this.srcViewUpdateListener = srcViewUpdateListener
        return this
    }

    fun setPhotoDeleteCallback(photoDeleteCallback: OnPhotoDeleteCallback?): PhotoPreviewPopup {
        this.deletePhotoCallback = photoDeleteCallback
        return this
    }

    /**
     * Reads the view's window position at call time. For a 200x200 view at (40, 300) the rectangle
     * becomes (40, 300, 240, 500). A null view clears srcView and leaves the previous rectangle in
     * place.
     */
    fun setSrcView(srcView: ImageView?, startPosition: Int): PhotoPreviewPopup {
        this.srcView = srcView
        photoIndex = startPosition
        srcView?.apply {
            val locations = IntArray(2)
            this.getLocationInWindow(locations)
            srcViewRect.set(
                locations[0], locations[1], locations[0] + width,
                locations[1] + height
            )
        }

        return this
    }

    /**
     * Keeps photoIndex, takes the new view's rectangle and shows its drawable on the existing
     * snapshot. Passing null turns the fly-back into an instant close.
     */
    fun updateSrcView(view: ImageView?) {
        setSrcView(view, photoIndex)
        addOrUpdateSnapshot()
    }

    /**
     * Releasing a drag closes the popup.
     */
    override fun onRelease() {
        dismiss()
    }

    /**
     * Only fraction is used here. The background moves at most 80% of the way towards transparent,
     * and the bars fade fully. For example, a fraction of 0.5 gives a colour mix of 0.4 and a bar
     * alpha of 0.5.
     */
    override fun onDragChange(dy: Int, scale: Float, fraction: Float) {
        findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.setBackgroundColor(
            argbEvaluator.evaluate(
                0.8f * fraction,
                bgColor,
                Color.TRANSPARENT
            ) as Int
        )
        setBarAlpha(1 - fraction)
    }

    /**
     * Drops the reference to the thumbnail once the popup is gone.
     */
    override fun onDismiss() {
        super.onDismiss()
        srcView = null
    }

    /**
     * The all-photos and edit actions clear srcView before onBack, so the popup closes without the
     * fly-back and the next screen opens straight away.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backView -> {
                onBack()
            }
            R.id.cameraPhotoEdit -> {
                onEdit("camera_preview")
            }
            R.id.allPhotosView -> {
                srcView = null
                onBack()
                GalleryFragment.showGallery(activity, R.id.galleryFragment, "camera")
            }
            R.id.editButton -> {
                onEdit("photo_preview")
            }
            R.id.shareView -> {
                onShare()
            }
            R.id.deleteView -> {
                onDelete()
            }
            // Only closes the popup and records an analytics event.
            R.id.emptyButton -> {
                onBack()
                StatisticalWrapper.CameraEvent.openCamera("preview")
            }
        }
    }

    /**
     * An empty list skips dismiss, with its status guard and animation, and finishes the popup
     * directly.
     */
    override fun onBack() {
        if (photoList.isEmpty()) {
            doAfterDismiss()
        } else {
            dismiss()
        }
    }

    /**
     * The three buttons that depend on the mode change alpha only while visible, so hidden ones
     * keep the alpha they had.
     */
    private fun setBarAlpha(alpha: Float) {
        findViewById<AlphaImageView>(R.id.backView).alpha = alpha
        findViewById<View>(R.id.topBarBackground).alpha = alpha
        findViewById<AlphaTextView>(R.id.allPhotosView).apply {
            if (visibility == View.VISIBLE) {
                this.alpha = alpha
            }
        }
        findViewById<AlphaTextView>(R.id.editButton).apply {
            if (visibility == View.VISIBLE) {
                this.alpha = alpha
            }
        }
        findViewById<AlphaTextView>(R.id.cameraPhotoEdit).apply {
            if (visibility == View.VISIBLE) {
                this.alpha = alpha
            }
        }
        findViewById<TextView>(R.id.weekText).alpha = alpha
        findViewById<TextView>(R.id.timeText).alpha = alpha
        findViewById<AlphaImageView>(R.id.shareView).alpha = alpha
        findViewById<AlphaImageView>(R.id.deleteView).alpha = alpha
        findViewById<View>(R.id.bottomBarBackground).alpha = alpha
    }

    /**
     * Calling onBack leaves photoIndex unchanged, so the photo sent to the editor is the one that
     * was on screen. The from string is passed on as the source tag.
     */
    private fun onEdit(from: String) {
        srcView = null
        onBack()
        EditFragment.showEdit(activity, photoList[photoIndex].imageUri, from)
    }

    /**
     * Asks for confirmation in a bottom sheet. Nothing changes if the file cannot be deleted.
     * After a deletion the callback is told first. If the ad can show, list removal waits for the
     * ad's close callback; otherwise it happens at once.
     */
    private fun onDelete() {
        if (photoList.isEmpty()) {
            return
        }
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setTitle(resources.getString(R.string.delete_photo_msg))
        bottomSheetDialog.addSheetItem(
            resources.getString(R.string.delete_photo),
            BottomSheetDialog.SheetItemTextStyle("#FF4A54"),
            object : BottomSheetDialog.OnSheetItemClickListener {
                override fun onClick(view: View?, which: Int) {
                    val file = File(photoList[photoIndex].imageUri)
                    if (!file.deleteFile()) {
                        return
                    }
                    deleteIndex = photoIndex
                    deletePhotoCallback?.photoDelete(deleteIndex, photoList[deleteIndex])
                    if (previewDeleteInterstitialAd != null && previewDeleteInterstitialAd!!.canShowAd()) {
                        previewDeleteInterstitialAd!!.showAd()
                    } else {
                        notifyDeleteData()
                    }
                }
            })
        bottomSheetDialog.show()
    }

    /**
     * Updates the media store for the removed file, drops the entry and rebuilds every page. For
     * example, while viewing index 1 of three photos, index 1 then holds the former third photo
     * and the labels show its date. Removing the last photo closes the popup.
     */
    private fun notifyDeleteData() {
        StatisticalWrapper.GalleryEvent.deletePreview()
        File(photoList[deleteIndex].imageUri).notificationMedia()
        photoList.removeAt(deleteIndex)
        photoPagerAdapter.notifyDataSetChanged()
        // Where the index stays the pager reports no page change: the labels follow the photo now on it.
        photoList.getOrNull(photoIndex)?.let {
            findViewById<TextView>(R.id.weekText).text = photoWeekFormat.format(it.dateTime)
            findViewById<TextView>(R.id.timeText).text = photoTimeFormat.format(it.dateTime)
        }
        if (photoList.isEmpty()) {
            dismiss()
        }
    }

    /**
     * Shares the file behind the current page.
     */
    private fun onShare() {
        File(photoList[photoIndex].imageUri).shareFile()
    }

    /**
     * The first tap switches to a black background and hides the bars and mode buttons. The next
     * tap restores the bars, the white background and the button set for the current mode. The
     * flag is flipped last because both branches test its old value.
     */
    internal fun onFullScreenChanged() {
        if (isFullScreen) {
            chooseShowAllPhotosButton()
            findViewById<Group>(R.id.barGroup).visibility = View.VISIBLE
            bgColor = context.resources.getColor(R.color.white)
            findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.setBackgroundColor(bgColor)
        } else {
            bgColor = context.resources.getColor(R.color.black)
            findViewById<PhotoViewContainer>(R.id.photoViewContainer)?.setBackgroundColor(bgColor)
            findViewById<Group>(R.id.barGroup).visibility = View.GONE
            findViewById<AlphaTextView>(R.id.allPhotosView).visibility = View.GONE
            findViewById<AlphaTextView>(R.id.editButton).visibility = View.GONE
            findViewById<AlphaTextView>(R.id.cameraPhotoEdit).visibility = View.GONE
        }
        isFullScreen = !isFullScreen
    }

    /**
     * Each page is a new PhotoView tagged with its position, and tapping it toggles full screen.
     * Long pictures are loaded at their original size, and other images use Glide's default
     * sizing.
     */
    inner class PhotoViewAdapter internal constructor() : PagerAdapter() {
        override fun getCount(): Int {
            return photoList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photo = photoList[position]
            val photoView = PhotoView(container.context)
            photoView.tag = position
            if (photo.imageUri?.isLongPicture() == true) {
                Glide.with(photoView)
                    .load(File(photo.imageUri))
                    .apply(RequestOptions().override(SIZE_ORIGINAL))
                    .into(photoView)
            } else {
                Glide.with(photoView)
                    .load(File(photo.imageUri))
                    .into(photoView)
            }
            container.addView(photoView)
            photoView.setOnClickListener { onFullScreenChanged() }
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, objectView: Any) {
            container.removeView(objectView as View)
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged recreate every page, so each page's tag matches
         * its position again after a removal.
         */
        override fun getItemPosition(objectView: Any): Int {
            return POSITION_NONE
        }

        /**
         * A page's key object is its own view, so the two are compared by identity.
         */
        override fun isViewFromObject(view: View, objectView: Any): Boolean {
            return objectView === view
        }
    }

}
