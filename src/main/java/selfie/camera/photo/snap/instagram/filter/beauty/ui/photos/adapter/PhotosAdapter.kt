/*
 * Fills a three-column grid with photo thumbnails, full-width date headers and full-width native
 * ad rows, taking each row's kind from MediaModel.type. Selection is an isSelecting flag plus a
 * list of selected adapter positions: taps toggle positions and report the count, cancelSelect
 * clears them, and deleteSelectPhotos deletes the files behind them and drops those rows. Ads load
 * only while the RecyclerView is idle. Ad rows bound mid-scroll are emptied and remembered, and
 * the scroll listener added in onAttachedToRecyclerView rebinds the visible ones once scrolling
 * stops. Ad objects are cached by position so a rebind reuses them.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.ad.AdWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.utils.deleteFile
import selfie.camera.photo.snap.instagram.filter.beauty.utils.notificationMedia
import selfie.camera.photo.snap.instagram.filter.beauty.utils.log.Logger
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel
import java.io.File

class PhotosAdapter(private val context: Context) :
    RecyclerView.Adapter<PhotoBaseViewHolder>() {

    /**
     * Returns whichever list mData currently holds, not a copy.
     */
    val data: ArrayList<MediaModel> get() = mData

    private var mData = ArrayList<MediaModel>()

    /**
     * Holds adapter positions, not items, so entries are valid only while mData keeps its order;
     * setNewData remaps them by item.
     */
    private var selectPositions = mutableListOf<Int>()

    private var onSelectCountChangeListener: OnSelectCountChangeListener? = null

    private var onPhotoClickListener: OnPhotoClickListener? = null

    var isSelecting = false

    /**
     * Ad objects keyed by the adapter position of their row, so a rebound ad row reuses the ad
     * created there before.
     */
    private val nativeAdsMap =
        LinkedHashMap<Int, AdWrapper.NativeAd.PhotosNativeAd>()

    /**
     * Positions of ad rows bound during a scroll and left empty; an entry is removed once its ad
     * loads.
     */
    private val needNotifyAdItems = LinkedHashSet<Int>()

    /**
     * Set in onAttachedToRecyclerView; AdViewHolder.bindData reads its scrollState, so that method
     * must run before any ad row binds.
     */
    private lateinit var recyclerView: RecyclerView

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Assumes the grid manager from createPhotosLayoutManager is the one
                    // installed.
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    val childCount = layoutManager.childCount

                    notifyVisibleAdItem(firstVisibleItemPosition, childCount)
                }
            }
        })
    }

    /**
     * Walks the attached children's positions. For example, first 12 and childCount 9 checks 12 to
     * 20, and redraws only the pending ad rows among them, so bindData runs again now that
     * scrolling is idle.
     */
    private fun notifyVisibleAdItem(firstVisibleItemPosition: Int, childCount: Int) {
        for (index in firstVisibleItemPosition until (firstVisibleItemPosition + childCount)) {
            if (getItemViewType(index) == MediaModel.TYPE_AD && needNotifyAdItems.contains(index)) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Any unknown type gets an empty View and the base holder, which binds nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoBaseViewHolder {
        return when (viewType) {
            MediaModel.TYPE_ITEM -> PhotoViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_photo_thumbnail, parent, false)
            )
            MediaModel.TYPE_DATE -> DateViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_photo_date, parent, false)
            )
            MediaModel.TYPE_AD -> AdViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_photo_ad, parent, false)
            )
            else -> PhotoBaseViewHolder(View(context))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return mData[position].type
    }

    override fun getItemCount() = mData.size

    /**
     * Matches with isEquals, then returns indexOf of the matched element, which goes by equals;
     * returns -1 when nothing matches.
     */
    fun findItemIndex(mediaModel: MediaModel): Int {
        for (item in mData) {
            if (mediaModel.isEquals(item)) {
                return mData.indexOf(item)
            }
        }
        return -1
    }

    /**
     * bindClick runs on every bind, so the position a photo's click handler captures stays the one
     * this holder now shows.
     */
    override fun onBindViewHolder(holder: PhotoBaseViewHolder, position: Int) {
        holder.bindData(context, selectPositions.contains(position), mData[position], position)
        holder.bindClick(this, position, mData[position])
    }

    fun createPhotosLayoutManager(): GridLayoutManager {
        val layoutManager = GridLayoutManager(context, 3)
        // Date and ad rows span all three columns. After a header with four photos, the photos
        // fill one row of three, the fourth starts a second row, and the next header opens its own
        // row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (mData[position].type == MediaModel.TYPE_DATE || mData[position].type == MediaModel.TYPE_AD) 3 else 1
            }

        }
        return layoutManager
    }

    /**
     * Gives null for an out-of-range position instead of throwing.
     */
    fun getItemData(position: Int): MediaModel? {
        if (position in mData.indices) {
            return mData[position]
        }
        return null
    }

    fun setNewData(data: ArrayList<MediaModel>) {
        // Keeps the caller's list rather than a copy. A selection follows its photos into it.
        val selected = selectPositions.map { mData[it] }
        mData = data
        // Items missing from the new list are dropped: 3 selected with 1 gone leaves 2, and only
        // in selection mode is the listener told.
        selectPositions = selected.map { findItemIndex(it) }.filter { it >= 0 }.toMutableList()
        if (isSelecting) onSelectCountChangeListener?.selectCountChanged(selectPositions.size)
        notifyDataSetChanged()
    }

    /**
     * Appends to the current list, which may be the caller's list from setNewData; existing
     * positions do not shift, so the selection stays valid.
     */
    fun addData(data: ArrayList<MediaModel>) {
        mData.addAll(data)
        notifyDataSetChanged()
    }

    fun startSelect() {
        isSelecting = true
    }

    /**
     * Copies the positions before clearing so each copied row can still be redrawn.
     * onBindViewHolder reads the now-empty list, so each redrawn row binds as unselected; the
     * count listener is not called.
     */
    fun cancelSelect() {
        isSelecting = false
        val positions = ArrayList<Int>()
        positions.addAll(selectPositions)
        selectPositions.clear()
        positions.forEach {
            notifyItemChanged(it)
        }
    }

    fun deleteSelectPhotos() {
        // Items are gathered before any removal, because removing rows shifts the positions that
        // follow.
        val selectedPhotos = ArrayList<MediaModel>()
        selectPositions.forEach {
            selectedPhotos.add(mData[it])
        }
        selectedPhotos.forEach { item ->
            val file = File(item.imageUri)
            // Only files that were actually deleted are removed from the list. Every removal
            // shifts positions, so the position-keyed ad cache is cleared. Rows whose deletion
            // failed stay, but the selection still ends.
            if (file.deleteFile()) {
                file.notificationMedia()
                mData.remove(item)
                nativeAdsMap.clear()
            }
        }
        isSelecting = false
        selectPositions.clear()
        notifyDataSetChanged()
    }

    inner class AdViewHolder(itemView: View) : PhotoBaseViewHolder(itemView) {

        private val adRootView: RelativeLayout = itemView.findViewById(R.id.adRootView)

        override fun bindData(
            context: Context,
            isSelected: Boolean,
            itemData: MediaModel,
            position: Int
        ) {

            // During a scroll the container is emptied and the position recorded, so
            // notifyVisibleAdItem can rebind it once scrolling stops.
            if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                Logger.d(msg = "滑动中 不加载广告")
                adRootView.removeAllViews()
                needNotifyAdItems.add(position)
                return
            }

            // Reuses the ad cached for this position, or creates and caches a new one.
            if (nativeAdsMap.containsKey(position)) {
                nativeAdsMap[position]!!.loadAd(adRootView, true)
            } else {
                val nativeAd = AdWrapper.NativeAd.PhotosNativeAd()
                nativeAd.loadAd(adRootView, true)
                nativeAdsMap[position] = nativeAd
            }

            needNotifyAdItems.remove(position)
        }
    }

    inner class DateViewHolder(itemView: View) : PhotoBaseViewHolder(itemView) {

        private val photoDate: TextView = itemView.findViewById(R.id.photoDate)

        override fun bindData(
            context: Context,
            isSelected: Boolean,
            itemData: MediaModel,
            position: Int
        ) {

            // Formats the row's dateTime with the formatter shared through MediaModel.
            photoDate.text = MediaModel.photoDateFormat.format(itemData.dateTime)
        }
    }

    inner class PhotoViewHolder(itemView: View) : PhotoBaseViewHolder(itemView) {

        val thumbnailImage: ImageView = itemView.findViewById(R.id.thumbnailImage)
        private val selectView: ImageView = itemView.findViewById(R.id.selectView)

        override fun bindData(
            context: Context,
            isSelected: Boolean,
            itemData: MediaModel,
            position: Int
        ) {
            // imageUri is read as a file path.
            Glide.with(context)
                .load(File(itemData.imageUri))
                .placeholder(ColorDrawable(context.resources.getColor(R.color.white)))
                .into(thumbnailImage)

            // A selected photo shows its check view and is dimmed to 0.7 alpha.
            selectView.visibility = if (isSelected) View.VISIBLE else View.GONE
            thumbnailImage.alpha = if (isSelected) 0.7f else 1f
        }

        override fun bindClick(adapter: PhotosAdapter, position: Int, itemData: MediaModel) {
            // In selection mode a tap toggles the position captured at bind, redraws that row and
            // reports the new count; otherwise it passes the view, position and item to
            // onPhotoClickListener.
            thumbnailImage.setOnClickListener {
                if (isSelecting) {
                    if (selectPositions.contains(position)) {
                        selectPositions.remove(position)
                    } else {
                        selectPositions.add(position)
                    }
                    adapter.notifyItemChanged(position)
                    onSelectCountChangeListener?.selectCountChanged(selectPositions.size)
                } else {
                    onPhotoClickListener?.photoClick(thumbnailImage, position, itemData)
                }
            }
        }
    }

    interface OnSelectCountChangeListener {
        fun selectCountChanged(count: Int)
    }

    fun setOnSelectCountChangeListener(onSelectCountChangeListener: OnSelectCountChangeListener) {
        this.onSelectCountChangeListener = onSelectCountChangeListener
    }

    interface OnPhotoClickListener {
        fun photoClick(view: View, position: Int, itemData: MediaModel)
    }

    fun setOnPhotoClickListener(onPhotoClickListener: OnPhotoClickListener) {
        this.onPhotoClickListener = onPhotoClickListener
    }

}
