package selfie.camera.photo.snap.instagram.filter.beauty.ui.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once the last item is on screen, unless a load is running or the last
 * page has been reached.
 */
abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener() {

    abstract fun loadMoreItems()

    abstract fun isLoading(): Boolean

    abstract fun isLastPage(): Boolean

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (!isLoading() && !isLastPage() && lastVisible >= 0 && lastVisible >= layoutManager.itemCount - 1) {
            loadMoreItems()
        }
    }
}
