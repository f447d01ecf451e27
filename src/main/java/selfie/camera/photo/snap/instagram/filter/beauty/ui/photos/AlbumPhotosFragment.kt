/*
 * Shows the photos of one media bucket in a paged grid, building on BasePhotosFragment, which
 * holds the adapter, the paging fields and the selection UI. showAlbumPhotos packs the album id,
 * name, action and source into navigation arguments, and initUI reads them back and wires up the
 * recycler. Resume, deletion and deletion inside the preview all reload from offset zero, while
 * loadMoreData appends the next page. listAlbumPhotos runs the bucket query on the main
 * dispatcher, then either replaces or extends the adapter and updates isLoading, page and
 * isLastPage.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.base.BasePhotosFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.preview.PhotoPreviewPopup
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaUtils
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnPhotoDeleteCallback
import selfie.camera.photo.snap.instagram.filter.beauty.view.photo.OnSrcViewUpdateListener

class AlbumPhotosFragment : BasePhotosFragment() {

    companion object {

        private const val ALBUM_ID = "album_id"
        private const val ALBUM_NAME = "album_name"

        private const val ACTION = "action"

        private const val FROM = "from"

        /**
         * Navigates with actionId on the controller of the activity's nav_host_fragment. The
         * bundle keys must match the ones initUI reads, and actionId must lead to a destination
         * that accepts these arguments.
         */
        fun showAlbumPhotos(
            activity: Activity,
            albumId: String,
            albumName: String,
            actionId: Int,
            action: Int,
            from: String
        ) {
            val bundle = bundleOf(ALBUM_ID to albumId, ALBUM_NAME to albumName, ACTION to action, FROM to from)
            Navigation.findNavController(activity, R.id.nav_host_fragment)
                .navigate(actionId, bundle)
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_album_photos
    }

    /**
     * Both are lateinit and are set in initUI. Reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentAlbumId: String
    private lateinit var currentAlbumName: String

    override fun initUI() {
        backImageView = view!!.findViewById<AlphaImageView>(R.id.backView)

        titleTextView = view!!.findViewById<TextView>(R.id.titleText)

        selectTextView = view!!.findViewById<AlphaTextView>(R.id.selectView)

        bottomGroupView = view!!.findViewById<Group>(R.id.bottomGroup)

        deleteImageView = view!!.findViewById<AlphaImageView>(R.id.deleteView)

        // Album id and name are required, so a missing argument fails here with a
        // NullPointerException rather than later.
        currentAlbumId = arguments?.getString(ALBUM_ID)!!

        currentAlbumName = arguments?.getString(ALBUM_NAME)!!

        // Bundle.getInt returns 0 for a missing key, so this throw fires only when arguments
        // itself is null.
        setAction(arguments?.getInt(ACTION) ?: throw NullPointerException())

        setFrom(arguments?.getString(FROM) ?: "")

        titleTextView?.text = currentAlbumName

        val photosRecycler = view!!.findViewById<RecyclerView>(R.id.photosRecycler)
        photosRecycler.layoutManager = photosAdapter.createPhotosLayoutManager()
        photosRecycler.adapter = photosAdapter
        photosRecycler.addOnScrollListener(loadMoreScrollListener)
    }

    override fun onResume() {
        super.onResume()
        // Loading from offset 0 goes through the replace branch of listAlbumPhotos, which also
        // resets page and isLastPage.
        listAlbumPhotos(currentAlbumId,0, PAGE_SIZE)
    }

    override fun loadMoreData() {
        // The pre-increment advances page before the offset is computed. If PAGE_SIZE were 20 and
        // page were 0, the call would request items 20 to 39 and leave page at 1.
        listAlbumPhotos(currentAlbumId, PAGE_SIZE * ++page, PAGE_SIZE)
    }

    override fun showUnSelectState() {
        super.showUnSelectState()
        titleTextView?.visibility = View.VISIBLE
        titleTextView?.text = currentAlbumName

    }

    override fun onDeleteSelectPhotos() {
        super.onDeleteSelectPhotos()
        listAlbumPhotos(currentAlbumId,0,PAGE_SIZE)
    }

    override fun showPreviewPhoto(view: View, position: Int, itemData: MediaModel) {
        // The start index comes from indexOf on the full list rather than from the clicked adapter
        // position.
        PhotoPreviewPopup.showPreview(requireActivity(),
            PhotoPreviewPopup.FROM_GALLERY,
            view as ImageView,
            getPhotosList().indexOf(itemData),
            getPhotosList(),
            object : OnSrcViewUpdateListener {
                override fun onSrcViewUpdate(
                    popupView: PhotoPreviewPopup,
                    srcIndex: Int,
                    previewPhoto: MediaModel
                ) {
                    // Keeps the grid in step with the photo currently shown in the preview, so the
                    // popup can return to the matching thumbnail.
                    val photosRecycler = this@AlbumPhotosFragment.view!!.findViewById<RecyclerView>(R.id.photosRecycler)
                    val layoutManager = photosRecycler.layoutManager as GridLayoutManager
                    // 获取最后一个显示的item position
                    val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

                    val nextPreviewPhotoIndex = photosAdapter.findItemIndex(previewPhoto)

                    // Scrolls only when the photo lies below the last visible item. A photo above
                    // the visible range is not scrolled to.
                    if (nextPreviewPhotoIndex > lastVisiblePosition) {
                        photosRecycler.scrollToPosition(nextPreviewPhotoIndex)
                    }

                    // Posting waits for the layout pass after scrolling. If the row is still not
                    // laid out, a null view is passed to updateSrcView.
                    photosRecycler.post {
                        val child = layoutManager.findViewByPosition(nextPreviewPhotoIndex)
                        val imageView = child?.findViewById<ImageView>(R.id.thumbnailImage)
                        popupView.updateSrcView(imageView)
                    }

                }
            }, object : OnPhotoDeleteCallback {
                override fun photoDelete(index: Int, deletePhoto: MediaModel) {
                    // The reload runs asynchronously, so updatePhotoList here runs before the new
                    // data arrives. It runs again when the job finishes.
                    listAlbumPhotos(currentAlbumId,0, PAGE_SIZE)
                    updatePhotoList()
                }
            })
        StatisticalWrapper.GalleryEvent.openPreview("albums")
    }

    /**
     * The adapter data is replaced when from is 0 or size is -1, and appended otherwise.
     */
    private fun listAlbumPhotos(bucketId: String, from: Int = 0, size: Int = -1): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            isLoading = true
            val photos = MediaUtils.listImageInBucketAsync(bucketId, from, size, false, true).await()
            if (from == 0 || size == -1) {
                photosAdapter.setNewData(photos)
                page = 0
                isLastPage = false
            } else {
                photosAdapter.addData(photos)
            }
            isLoading = false

            // A short page marks the end of the album. A full last page leaves isLastPage false,
            // so one more load returning nothing is needed before paging stops.
            if (photos.size < PAGE_SIZE) {
                isLastPage = true
            }

            updatePhotoList()
        }
    }
}
