/*
 * Shared base for photo grid screens. It holds a PhotosAdapter, a load-more scroll listener and
 * paging state, and routes a photo tap to preview or to the editor according to action.
 * onViewCreated calls initAdapters, initUI and initData, then wires the optional back, select and
 * delete views, so those views must be assigned by initUI to get their click handlers. Selection
 * mode is toggled by the select view and left by back. Deleting goes through a bottom sheet,
 * resets the selection UI and rebuilds photoList.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.PhotosAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.GalleryFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import selfie.camera.photo.snap.instagram.filter.beauty.view.BottomSheetDialog

/**
 * action ACTION_PREVIEW opens the preview on a photo tap and ACTION_EDIT opens the editor; any
 * other value makes taps do nothing.
 */
abstract class BasePhotosFragment(
    private var action: Int = GalleryFragment.ACTION_PREVIEW,
    private var from: String = ""
) : Fragment() {

    protected val PAGE_SIZE = 100
    /**
     * Read by loadMoreScrollListener to decide whether to call loadMoreData. Nothing in this class
     * changes them, so they stay false until a subclass sets them.
     */
    protected var isLoading = false
    protected var isLastPage = false
    protected var page = 0
    protected var photoList = ArrayList<MediaModel>()

    protected lateinit var photosAdapter: PhotosAdapter
    protected lateinit var loadMoreScrollListener: LoadMoreScrollListener

    protected var selectTextView: TextView? = null
    protected var deleteImageView: View? = null
    protected var bottomGroupView: View? = null
    protected var backImageView: View? = null
    protected var titleTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner and enabled from the start, so every
        // back press while the fragment is started goes to onBack instead of the activity.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBack()
            }
        })
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and scroll listener must exist before initUI can attach them. initBaseView
        // comes last because it reads the views initUI assigns.
        initAdapters()
        initUI()
        initData()
        initBaseView()
    }

    private fun initBaseView() {
        backImageView?.setOnClickListener { onBack() }
        selectTextView?.setOnClickListener { onSelectStateChanged() }
        deleteImageView?.setOnClickListener { onDelete() }
    }

    protected open fun initAdapters() {
        loadMoreScrollListener = object : LoadMoreScrollListener() {
            override fun loadMoreItems() {
                loadMoreData()
            }

            override fun isLoading(): Boolean {
                return this@BasePhotosFragment.isLoading
            }

            override fun isLastPage(): Boolean {
                return this@BasePhotosFragment.isLastPage
            }
        }

        // Throws if the fragment is not attached. Here it runs from onViewCreated, while attached.
        photosAdapter = PhotosAdapter(context!!)
        photosAdapter.setOnSelectCountChangeListener(object : PhotosAdapter.OnSelectCountChangeListener {
            override fun selectCountChanged(count: Int) {
                changeSelectCountState(count)
            }
        })
        photosAdapter.setOnPhotoClickListener(object : PhotosAdapter.OnPhotoClickListener {
            override fun photoClick(
                view: View,
                position: Int,
                itemData: MediaModel
            ) {
                // action is read at tap time, so a later setAction applies to the next tap.
                when (action) {
                    GalleryFragment.ACTION_PREVIEW -> {
                        showPreviewPhoto(view, position, itemData)
                    }
                    GalleryFragment.ACTION_EDIT -> {
                        showEditPhoto(view, position, itemData)
                    }
                }
            }
        })

    }

    abstract fun initUI()

    protected open fun initData() {

    }

    protected open fun loadMoreData() {

    }

    protected open fun onDeleteSelectPhotos() {
        updatePhotoList()
    }

    protected open fun showPreviewPhoto(view: View, position: Int, itemData: MediaModel) {

    }

    protected open fun showEditPhoto(view: View, position: Int, itemData: MediaModel) {
        // Only "main_page" passes through unchanged. For example, "" or any other value is sent to
        // the editor as "notification".
        val from = if (this.from != "main_page") {
            "notification"
        } else {
            "main_page"
        }
        EditFragment.showEdit(requireActivity(), itemData.imageUri, from)
    }

    protected fun setAction(action: Int) {
        this.action = action
    }

    protected fun setFrom(from: String) {
        this.from = from
    }

    protected open fun getPhotosList(): ArrayList<MediaModel> {
        return photoList
    }

    protected open fun updatePhotoList() {
        // Replaced with a new list holding only TYPE_ITEM rows, so a list obtained earlier from
        // getPhotosList keeps its old contents.
        photoList = ArrayList()
        // Rows of any other type in the adapter are left out of photoList.
        for(data in photosAdapter.data){
            if (data.type == MediaModel.TYPE_ITEM){
                photoList.add(data)
            }
        }
    }

    protected open fun onEmptyData(){

    }

    private fun onDelete() {
        val dialog = BottomSheetDialog(context)
        dialog.setTitle(resources.getString(R.string.delete_photo_msg))
        dialog.addSheetItem(
            resources.getString(R.string.delete_photo),
            BottomSheetDialog.SheetItemTextStyle("#FF4A54"),
            object : BottomSheetDialog.OnSheetItemClickListener {
                override fun onClick(view: View?, position: Int) {
                    // After deleting the selected photos, selection mode is closed and emptiness
                    // is checked against the adapter. Only after that do subclasses get
                    // onDeleteSelectPhotos, which by default rebuilds photoList.
                    photosAdapter.deleteSelectPhotos()
                    showUnSelectState()
                    if (photosAdapter.itemCount == 0) {
                        onEmptyData()
                    }
                    onDeleteSelectPhotos()
                }
            })
        dialog.show()
    }

    private fun onSelectStateChanged() {
        // The same handler both enters and leaves selection mode, depending on the adapter's
        // current state.
        if (photosAdapter.isSelecting) {
            photosAdapter.cancelSelect()
            showUnSelectState()
        } else {
            photosAdapter.startSelect()
            showSelectState()
        }
    }

    private fun onBack() {
        // While selecting, back only cancels the selection and stays on this screen.
        if (photosAdapter.isSelecting) {
            onSelectStateChanged()
            return
        }
        this.onNavigateUp()
    }

    protected open fun onNavigateUp(){
        // Navigates up in the activity's nav host and ignores whether navigation happened.
        Navigation.findNavController(requireActivity(), R.id.nav_host_fragment)
            .navigateUp()
    }

    protected open fun showSelectState() {
        bottomGroupView?.visibility = View.VISIBLE
        selectTextView?.setText(R.string.cancel)
        // Delete starts dimmed and disabled, and changeSelectCountState enables it once the count
        // is above zero.
        deleteImageView?.alpha = 0.4f
        deleteImageView?.isEnabled = false
        // Back is hidden while selecting, and showUnSelectState makes it visible again.
        backImageView?.visibility = View.GONE
        titleTextView?.visibility = View.VISIBLE
        titleTextView?.setText(R.string.select_items)
    }

    protected open fun showUnSelectState() {
        bottomGroupView?.visibility = View.GONE
        backImageView?.visibility = View.VISIBLE
        selectTextView?.setText(R.string.select)
    }

    private fun changeSelectCountState(count: Int) {
        // For example, a count of 3 enables delete and puts 3 into photos_select_format. A count
        // of 0 returns to the same state showSelectState sets.
        if (count > 0) {
            deleteImageView?.alpha = 1.0f
            deleteImageView?.isEnabled = true
            titleTextView?.let {
                val formatString = getString(R.string.photos_select_format)
                it.text = String.format(formatString, count)
            }
        } else {
            deleteImageView?.alpha = 0.4f
            deleteImageView?.isEnabled = false
            titleTextView?.setText(R.string.select_items)
        }
    }
}
