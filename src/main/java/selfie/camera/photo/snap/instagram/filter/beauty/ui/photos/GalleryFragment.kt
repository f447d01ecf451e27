/*
 * Hosts the gallery screen, a pager with a photos page and an albums page that the user switches
 * with an indicator rather than by swiping. showGallery builds the arguments (action and source)
 * and navigates there. initView reads those arguments back and passes them to both child
 * fragments. PhotosFragment also receives the header views and this fragment, and showSelectState
 * and showUnSelectState hide or restore the indicator. noticeAlbumsUpdate lets callers refresh the
 * albums page after a short delay. Page analytics start in onResume and end in onPause.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.Navigation
import com.umeng.analytics.MobclickAgent
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.base.BaseNavigationFragment
import selfie.camera.photo.snap.instagram.filter.beauty.view.NoScrollViewPager
import selfie.camera.photo.snap.instagram.filter.beauty.view.PhotosIndicatorView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaTextView

class GalleryFragment : BaseNavigationFragment() {

    companion object {
        const val FROM = "from"
        const val ACTION = "action"

        const val ACTION_PREVIEW = 4097
        const val ACTION_EDIT = 4098

        /**
         * Unless actionId is the gallery destination itself, the back stack is first popped to the
         * home destination, keeping home. The home-to-gallery action then starts from home. For
         * example, from an album photos screen it pops to home and then navigates. Both analytics
         * events are logged before navigating.
         */
        fun showGallery(activity: Activity, actionId: Int = R.id.action_homeFragment_to_galleryFragment, from: String, action: Int = ACTION_PREVIEW) {
            val navController = Navigation.findNavController(activity, R.id.nav_host_fragment)
            if (actionId != R.id.galleryFragment) {
                val destinationId = navController.currentDestination?.id
                if (destinationId == null || destinationId != R.id.homeFragment) navController.popBackStack(R.id.homeFragment, false)
            }

            val bundle = bundleOf(ACTION to action, FROM to from)
            StatisticalWrapper.GalleryEvent.openGallery(from)
            StatisticalWrapper.GalleryEvent.openPhotos()
            navController.navigate(actionId, bundle)
        }
    }

    private lateinit var fragments: List<Fragment>

    private lateinit var albumsFragment: AlbumsFragment

    override fun initView(view: View) {
        // Missing arguments fall back to preview and an empty source.
        val action = arguments?.getInt(ACTION) ?: ACTION_PREVIEW
        val from = arguments?.getString(FROM) ?: ""

        val backView = requireView().findViewById<AlphaImageView>(R.id.backView)
        val titleText = requireView().findViewById<TextView>(R.id.titleText)
        val selectView = requireView().findViewById<AlphaTextView>(R.id.selectView)

        val photosFragment = PhotosFragment(backView, titleText, selectView, this, action, from)
        albumsFragment = AlbumsFragment(action, from)
        // List order is the page index: 0 is photos and 1 is albums. The indicator index is used
        // directly as the pager position.
        fragments = listOf(photosFragment, albumsFragment)

        requireView().findViewById<NoScrollViewPager>(R.id.viewPager).apply {
            // With only two pages, a limit of 2 keeps both alive. Switching tabs therefore changes
            // visibility hints rather than recreating the fragments.
            this.offscreenPageLimit = 2
            // The adapter is built without a behavior flag, so pages still get setUserVisibleHint
            // calls, which AlbumsFragment relies on for its first load.
            this.adapter = MediaPagerAdapter(childFragmentManager)
        }

        requireView().findViewById<PhotosIndicatorView>(R.id.indicatorView).setOnSelectedChangedListener(object : PhotosIndicatorView.OnSelectedChangedListener {
            override fun selectedChanged(index: Int) {
                requireView().findViewById<NoScrollViewPager>(R.id.viewPager).currentItem = index
                // Only the photos page is told it was selected. Leaving it hides selectView, which
                // exists only for the photos page.
                if (index == 0) {
                    photosFragment.onSelected()
                    StatisticalWrapper.GalleryEvent.openPhotos()
                } else {
                    requireView().findViewById<AlphaTextView>(R.id.selectView).visibility = View.GONE
                    StatisticalWrapper.GalleryEvent.openAlbum()
                }
            }
        })
    }

    /**
     * Hides the tab indicator while photos are being selected.
     */
    fun showSelectState() {
        requireView().findViewById<PhotosIndicatorView>(R.id.indicatorView).visibility = View.GONE
    }

    /**
     * Restores the indicator and hides the title text that the select state may have shown.
     */
    fun showUnSelectState() {
        requireView().findViewById<PhotosIndicatorView>(R.id.indicatorView).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.titleText).visibility = View.GONE
    }

    override fun getLayoutId(): Int = R.layout.fragment_gallery

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause under the same page name, so the time is measured only
        // while the gallery is resumed.
        MobclickAgent.onPageStart("gallery")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("gallery")
    }

    inner class MediaPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = fragments.size

        /**
         * Returns the prebuilt instances from fragments instead of creating new ones, so
         * albumsFragment is the same object that the pager shows.
         */
        override fun getItem(position: Int): Fragment = fragments[position]
    }

    fun noticeAlbumsUpdate() {
        // The reload runs 500 ms later on the pager's message queue. If the pager is not found,
        // nothing is posted.
        requireView().findViewById<NoScrollViewPager>(R.id.viewPager)?.postDelayed({
            albumsFragment.listAlbums()
        }, 500)
    }
}
