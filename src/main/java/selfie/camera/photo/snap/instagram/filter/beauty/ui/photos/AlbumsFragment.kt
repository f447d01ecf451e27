/*
 * Shows the device's image buckets as an album list on the second gallery page and opens an
 * album's photos when one is tapped. The list is filled by listAlbums, which awaits
 * MediaUtils.listImageBucketAsync on the main dispatcher and then shows either the adapter data or
 * an empty-state group. Three flags tie the load to the lifecycle. onViewCreated marks the view
 * ready. setUserVisibleHint loads once per view when the page becomes visible. onResume reloads
 * while the page is visible. The empty-state button opens the camera if camera permissions are
 * held, and requests them otherwise.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ui.camera.CameraFragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter.AlbumsAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getOpenCameraPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.hasOpenCameraPermissions
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.BucketModel
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaUtils
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView

/**
 * action and from are not used here except to be handed on unchanged to AlbumPhotosFragment.
 */
class AlbumsFragment(private val action: Int, private val from: String) : Fragment() {

    private lateinit var albumsAdapter: AlbumsAdapter

    /**
     * setUserVisibleHint loads only when this is true, so a visibility hint that arrives before
     * the view exists loads nothing.
     */
    private var isViewCreated = false
    /**
     * Cleared again in onViewCreated, so a recreated view triggers one fresh load the next time
     * the page becomes visible.
     */
    private var isDataLoaded = false
    /**
     * Remembered so that onResume can tell whether this page is the one currently shown.
     */
    private var isVisibleToUser = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_albums, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Rebuilt with every view, so the list that listAlbums fills always belongs to the current
        // RecyclerView.
        albumsAdapter = AlbumsAdapter(context!!)
        albumsAdapter.setOnAlbumClickListener(object : AlbumsAdapter.OnAlbumClickListener {
            override fun albumClicked(bucketModel: BucketModel) {
                showAlbumPhotos(bucketModel.displayName, bucketModel.bucketId)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.albumRecycler).apply {
            layoutManager = albumsAdapter.createPhotosLayoutManager()
            adapter = albumsAdapter
        }

        requireView().findViewById<AlphaTextView>(R.id.emptyButton).setOnClickListener {
            if (hasOpenCameraPermissions()) {
                // Leaves the gallery before the camera is shown. The camera call is tagged with
                // "albums" as its source.
                Navigation.findNavController(it).navigateUp()
                CameraFragment.showCamera(requireActivity(), from = "albums")
            } else {
                // Only the permission request is made in this branch; the camera is not opened
                // here.
                requestPermissions(getOpenCameraPermissions(), 10)
            }
        }

        isViewCreated = true
        isDataLoaded = false
    }

    // Albums are loaded lazily the first time the page becomes visible after its view exists
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        // For example, with the view created, the hint true and isDataLoaded false, albums load
        // once. Later true hints do nothing until onViewCreated runs again.
        if (isViewCreated && isVisibleToUser && !isDataLoaded) {
            listAlbums()
            isDataLoaded = true
        }
    }

    override fun onResume() {
        super.onResume()
        // This check ignores isDataLoaded, so a visible page refreshes its albums on every resume,
        // such as after returning from the camera.
        if (isVisibleToUser) listAlbums()
    }

    /**
     * Public, and returns the Job. GalleryFragment.noticeAlbumsUpdate calls it to refresh after
     * changes. The await suspends rather than blocks the main thread.
     */
    fun listAlbums(): Job = GlobalScope.launch(Dispatchers.Main) {
        val bucketList = MediaUtils.listImageBucketAsync().await()
        // A fragment whose view is gone skips all view updates.
        if (this@AlbumsFragment.view == null) return@launch

        // An empty result only shows the empty group and leaves the adapter's earlier data in
        // place. A non-empty result hides the group and replaces the data.
        if (bucketList.isEmpty()) requireView().findViewById<Group>(R.id.emptyGroup)?.visibility = View.VISIBLE
        else {
            requireView().findViewById<Group>(R.id.emptyGroup)?.visibility = View.GONE
            albumsAdapter.setNewData(bucketList)
        }
    }

    private fun showAlbumPhotos(albumName: String, bucketId: String) {
        AlbumPhotosFragment.showAlbumPhotos(
            requireActivity(),
            bucketId,
            albumName,
            R.id.action_galleryFragment_to_albumPhotosFragment,
            action,
            from
        )
    }
}
