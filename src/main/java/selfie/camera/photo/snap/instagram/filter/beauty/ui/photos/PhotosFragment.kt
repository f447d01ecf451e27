/*
 * Shows the device's photos as a paged grid inside a gallery host, with a select mode, a preview
 * popup, delete handling and an interstitial ad on leaving. Loading is lazy: initUI wires the
 * views and the recycler, and the first page is fetched only once the view exists and the fragment
 * is visible, then fetched again on each resume while visible. listPhotos runs the media query on
 * the main dispatcher. It either replaces the adapter data with a first page headed by a date
 * entry, or appends a later page. It also keeps the base class's isLoading, page and isLastPage in
 * step for the load-more listener. Select-state changes are mirrored to the GalleryFragment, and
 * any deletion reloads the first page and tells the parent to refresh its albums.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ad.InterstitialAdCloseCallback
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.base.BasePhotosFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.camera.CameraFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.preview.PhotoPreviewPopup
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasOpenCameraPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenCameraPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaUtils
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnPhotoDeleteCallback
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnSrcViewUpdateListener

/**
 * The back, title and select views belong to the host and may be null; they are only stored here
 * and copied into the base class's fields in initUI.
 */
class PhotosFragment(
    private val backView: ImageView?,
    private val titleText: TextView?,
    private val selectView: TextView?,
    private val galleryFragment: GalleryFragment,
    action: Int,
    from: String
) : BasePhotosFragment(action, from) {

    /**
     * Created in initAds, called from initUI, so onNavigateUp and onDestroyView need initUI to
     * have run first.
     */
    private lateinit var galleryToHomeInterstitialAd: AdWrapper.InterstitialAd.GalleryToHomeInterstitialAd
    /**
     * These three flags gate the first load: setUserVisibleHint lists photos only when the view is
     * created, the fragment is visible and nothing has loaded yet.
     */
    private var isViewCreated: Boolean = false
    private var isDataLoaded: Boolean = false
    private var isVisibleToUser: Boolean = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A visible hint that arrives before this point loads nothing; in that case the first load
        // comes from onResume, which checks isVisibleToUser alone.
        isViewCreated = true
    }

    override fun initUI() {
        initAds()
        backImageView = backView
        titleTextView = titleText
        selectTextView = selectView
        bottomGroupView = requireView().findViewById(R.id.bottomGroup)
        deleteImageView = requireView().findViewById(R.id.deleteView)

        requireView().findViewById<RecyclerView>(R.id.photosRecycler).apply {
            // PhotosScrollListener keeps the sticky date label current, and the base class's
            // loadMoreScrollListener drives loadMoreData.
            addOnScrollListener(PhotosScrollListener())
            addOnScrollListener(loadMoreScrollListener)
            layoutManager = photosAdapter.createPhotosLayoutManager()
            adapter = photosAdapter
        }

        // With camera permission, the button leaves this screen and opens the camera. Without it,
        // the permissions are requested under request code 10.
        requireView().findViewById<AlphaTextView>(R.id.emptyButton).setOnClickListener {
            if (hasOpenCameraPermissions()) {
                Navigation.findNavController(it).navigateUp()
                CameraFragment.showCamera(requireActivity(), from = "photos")
            } else {
                requestPermissions(
                    getOpenCameraPermissions(),
                    10
                )
            }
        }

        // Reset so that a visible hint arriving after a new view is created fetches again.
        isDataLoaded = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        this.isVisibleToUser = isVisibleToUser
        if (isViewCreated && isVisibleToUser && !isDataLoaded) {
            listPhotos(size = PAGE_SIZE)
            isDataLoaded = true
        }
    }

    private fun initAds() {
        galleryToHomeInterstitialAd = AdWrapper.InterstitialAd.GalleryToHomeInterstitialAd()
        galleryToHomeInterstitialAd.setInterstitialAdCloseCallback(object : InterstitialAdCloseCallback {
            override fun onInterstitialAdClose() {
                // Finishes the back navigation that onNavigateUp held back while the ad was
                // showing.
                Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigateUp()
            }
        })
        galleryToHomeInterstitialAd.loadAd()
    }

    override fun onResume() {
        super.onResume()

        if (isVisibleToUser) {
            // Reloads from offset 0 on every resume while visible, which also resets paging
            // through the first-page branch of listPhotos.
            listPhotos(size = PAGE_SIZE)
        }
    }

    fun onSelected() {
        // With no items the empty state is shown, and it hides the select button.
        if (photosAdapter.itemCount == 0) {
            onEmptyData()
        } else {
            selectView?.visibility = View.VISIBLE
        }
    }

    override fun onDeleteSelectPhotos() {
        super.onDeleteSelectPhotos()

        // Runs after the base class has removed the selection, so the first page is reloaded from
        // current media.
        listPhotos(size = PAGE_SIZE)
        (parentFragment as GalleryFragment).noticeAlbumsUpdate()
    }

    override fun loadMoreData() {
        // page is incremented before use, so going from page 0 requests offset PAGE_SIZE, then
        // 2*PAGE_SIZE, each time with PAGE_SIZE items.
        listPhotos(++page*PAGE_SIZE, PAGE_SIZE)
    }

    override fun showSelectState() {
        super.showSelectState()

        galleryFragment.showSelectState()
    }

    override fun showUnSelectState() {
        super.showUnSelectState()

        galleryFragment.showUnSelectState()
    }

    override fun showPreviewPhoto(view: View, position: Int, itemData: MediaModel) {
        // The popup opens at the item's index in getPhotosList(), found by equality, not at the
        // adapter position that was passed in.
        PhotoPreviewPopup.showPreview(
            requireActivity(), PhotoPreviewPopup.FROM_GALLERY, view as ImageView, getPhotosList().indexOf(itemData), getPhotosList(),
            updateCallback = object : OnSrcViewUpdateListener {
                override fun onSrcViewUpdate(
                    popupView: PhotoPreviewPopup,
                    position: Int,
                    data: MediaModel
                ) {
                    // The popup can outlive this fragment's view; with no recycler there is
                    // nothing to sync.
                    if (this@PhotosFragment.view?.findViewById<View>(R.id.photosRecycler) == null) {
                        return
                    }
                    val layoutManager = requireView().findViewById<RecyclerView>(R.id.photosRecycler).layoutManager as GridLayoutManager
                    val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                    val targetPosition = photosAdapter.findItemIndex(data)
                    // Scrolls only when the target lies outside the visible range.
                    if (targetPosition > lastVisiblePosition || targetPosition < layoutManager.findFirstVisibleItemPosition()) {
                        requireView().findViewById<RecyclerView>(R.id.photosRecycler).scrollToPosition(targetPosition)
                    }
                    // Posting defers the lookup until after the scroll has laid out. If the target
                    // is still not laid out, findViewByPosition gives null and the popup gets a
                    // null source view.
                    requireView().findViewById<RecyclerView>(R.id.photosRecycler).post {
                        val targetView = layoutManager.findViewByPosition(targetPosition)
                        val targetImageView = targetView?.findViewById<ImageView>(R.id.thumbnailImage)
                        popupView.updateSrcView(targetImageView)
                    }
                }

            }, deleteCallback = object : OnPhotoDeleteCallback {
                override fun photoDelete(position: Int, deleteData: MediaModel) {
                    // Same refresh as a multi-select delete: reload the first page, then update
                    // the parent's albums.
                    listPhotos(size = PAGE_SIZE)
                    (parentFragment as GalleryFragment).noticeAlbumsUpdate()
                }
            })

        StatisticalWrapper.GalleryEvent.openPreview("photos")
    }

    override fun onNavigateUp() {
        // When an ad shows, navigation waits for its close callback; otherwise the base class
        // navigates at once.
        if (galleryToHomeInterstitialAd.canShowAd()) {
            galleryToHomeInterstitialAd.showAd()
        } else {
            super.onNavigateUp()
        }
    }

    override fun onEmptyData() {
        super.onEmptyData()

        // Callers include the coroutine after an await, by which time the fragment's view may be
        // gone.
        if (view == null) {
            return
        }
        requireView().findViewById<Group>(R.id.emptyGroup)?.visibility = View.VISIBLE
        selectView?.visibility = View.GONE
    }

    private fun hideEmptyData() {
        if (view == null) {
            return
        }
        requireView().findViewById<Group>(R.id.emptyGroup)?.visibility = View.GONE
        selectView?.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()

        galleryToHomeInterstitialAd.onDestroy()
    }

    /**
     * Defaults from = 0 and size = -1 pick the replace branch below. The GlobalScope coroutine is
     * not tied to the fragment's lifecycle, hence the view checks after the await.
     */
    private fun listPhotos(from: Int = 0, size: Int = -1) = GlobalScope.launch(Dispatchers.Main) {
        isLoading = true
        val data = MediaUtils.listImageInBucketAsync(null, from, size, false, true).await()
        // The query may finish after the fragment's view is gone. Then the result is dropped and
        // isLoading stays true.
        if (view == null) {
            return@launch
        }
        // Either an offset of 0 or an unbounded size counts as a fresh list that replaces the
        // adapter data.
        if (from == 0 || size == -1) {
            if (data.isEmpty()) {
                onEmptyData()
            } else {
                // Leading header entry dated like the newest photo
                data.add(0, MediaModel().apply {
                    type = MediaModel.TYPE_DATE
                    dateTime = data[0].dateTime
                })
                photosAdapter.setNewData(data)
                // Replacing the data restarts paging, so the next loadMoreData asks for offset
                // PAGE_SIZE.
                page = 0
                isLastPage = false
                hideEmptyData()
            }
        } else {
            photosAdapter.addData(data)
        }
        isLoading = false
        // data.size includes the inserted header on a first page. For example, PAGE_SIZE - 1
        // photos plus the header give PAGE_SIZE entries, so isLastPage is not set.
        if (data.size < PAGE_SIZE) {
            isLastPage = true
        }
        updatePhotoList()
    }

    override fun getLayoutId() = R.layout.fragment_photos

    inner class PhotosScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            // A null item leaves the label as it is. A header entry also has a dateTime, so it
            // sets the label too.
            photosAdapter.getItemData(layoutManager.findFirstVisibleItemPosition())?.let {
                requireView().findViewById<View>(R.id.topPhotoDate)?.visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.topPhotoDate)?.findViewById<TextView>(R.id.photoDate)?.text =
                        MediaModel.photoDateFormat.format(it.dateTime)
            }
        }
    }
}
