/*
 * Shows the user's art photos in a grid, reloading them each time the screen resumes and switching
 * between the grid and an empty state whose button opens the camera. It fills view fields declared
 * by BasePhotosFragment with this layout's views and overrides that class's hooks for empty data,
 * leaving selection mode and previewing a photo. Tapping a photo opens a preview popup over the
 * adapter's list. As the popup pages, the grid scrolls to the matching cell and hands its
 * thumbnail back to the popup. Analytics page start and end events pair with onResume and onPause.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.portfolios

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.umeng.analytics.MobclickAgent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import selfie.camera.photo.snap.instagram.filter.beauty.R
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

class PortfoliosFragment : BasePhotosFragment() {

    /**
     * Inherited view fields are assigned before initAdapter so they are set before the adapter is
     * attached to the grid.
     */
    override fun initUI() {
        backImageView = requireView().findViewById(R.id.backView)
        selectTextView = requireView().findViewById(R.id.selectView)
        titleTextView = requireView().findViewById(R.id.titleText)
        bottomGroupView = requireView().findViewById(R.id.bottomGroup)
        deleteImageView = requireView().findViewById(R.id.deleteView)
        initAdapter()

        // With camera permission, this screen is popped and the camera opens tagged "portfolios".
        // Without it, permissions are requested with request code 10, which identifies this
        // request in the permission result callback.
        requireView().findViewById<AlphaTextView>(R.id.emptyButton).setOnClickListener {
            if (hasOpenCameraPermissions()) {
                Navigation.findNavController(it).navigateUp()
                CameraFragment.showCamera(requireActivity(), from = "portfolios")
            } else {
                requestPermissions(getOpenCameraPermissions(), 10)
            }
        }

    }

    override fun onResume() {
        // Reloading on every resume picks up photos saved or removed while another screen was
        // shown.
        super.onResume(); listArtPhotos()
        MobclickAgent.onPageStart("portfolios")
    }

    override fun getLayoutId(): Int = R.layout.fragment_portfolio

    /**
     * The preview popup is given this list, so it pages through the same items the grid shows.
     */
    override fun getPhotosList(): ArrayList<MediaModel> = photosAdapter.data

    override fun showPreviewPhoto(view: View, position: Int, itemData: MediaModel) {

        PhotoPreviewPopup.showPreview(
            requireActivity(),
            PhotoPreviewPopup.FROM_GALLERY,
            view as ImageView,
            position,
            getPhotosList(),
            OnSrcViewUpdateListener { popupView, position, itemData ->

                val layoutManager = requireView().findViewById<RecyclerView>(R.id.photosRecycler).layoutManager as GridLayoutManager
                // The popup can page to a photo whose cell is outside the visible grid, so the grid
                // scrolls there first; otherwise findViewByPosition has no view to return.
                if (position > layoutManager.findLastVisibleItemPosition() || position < layoutManager.findFirstVisibleItemPosition()) requireView().findViewById<RecyclerView>(R.id.photosRecycler).scrollToPosition(position)

                // Wait for the scroll to lay out before handing the thumbnail back to the popup
                requireView().findViewById<RecyclerView>(R.id.photosRecycler).post {
                    // If the cell is still not laid out, newView is null and a null thumbnail is
                    // passed to the popup.
                    val newView = layoutManager.findViewByPosition(position)
                    val imgView = newView?.findViewById<ImageView>(R.id.thumbnailImage)
                    popupView.updateSrcView(imgView)
                }

            },
            object : OnPhotoDeleteCallback {
                override fun photoDelete(position: Int, itemData: MediaModel) {
                    // The whole grid is redrawn rather than just the deleted position, which goes
                    // unused here.
                    photosAdapter.notifyDataSetChanged()
                }
            }
        )
        StatisticalWrapper.GalleryEvent.openPreview("portfolios")
    }


    private fun initAdapter() {

        requireView().findViewById<RecyclerView>(R.id.photosRecycler).apply {
            // showPreviewPhoto casts this layout manager to GridLayoutManager, so
            // createPhotosLayoutManager must return one or the preview's scroll callback throws.
            layoutManager = photosAdapter.createPhotosLayoutManager()
            adapter = photosAdapter
        }
    }

    override fun showUnSelectState() {
        // The base behaviour runs first, then the title is shown again with the portfolio text.
        super.showUnSelectState()
        requireView().findViewById<TextView>(R.id.titleText).visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.titleText).setText(R.string.home_art_portfolio)
    }

    override fun onEmptyData() {
        // The empty group holds the camera button, and the select button is hidden because there
        // is nothing to select.
        super.onEmptyData()
        requireView().findViewById<Group>(R.id.emptyGroup).visibility = VISIBLE
        requireView().findViewById<AlphaTextView>(R.id.selectView).visibility = GONE
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("portfolios")
    }

    /**
     * The coroutine runs on the main thread, so the view updates after await happen there.
     * GlobalScope does not cancel it when the fragment goes away.
     */
    private fun listArtPhotos() = GlobalScope.launch(Dispatchers.Main) {
        val list: ArrayList<MediaModel> = MediaUtils.getArtPhotoAsync().await()
        // The user may have left the screen while the photos loaded.
        if (view == null) return@launch
        if (list.isEmpty()) {
            onEmptyData()
        } else {
            // A non-empty result hides the empty state, restores the select button and replaces
            // the adapter's data with the new list.
            requireView().findViewById<Group>(R.id.emptyGroup).visibility = GONE
            requireView().findViewById<AlphaTextView>(R.id.selectView).visibility = VISIBLE
            photosAdapter.setNewData(list)
        }

    }

}
