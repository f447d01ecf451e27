/*
 * Shows photo albums as a two-column grid, one cell per BucketModel, with the album's thumbnail
 * loaded from a file through Glide and its name and media count beside it. setNewData replaces the
 * whole list and redraws every cell. Taps on a thumbnail go to the listener from
 * setOnAlbumClickListener. That listener is read at tap time, so one set after binding still
 * receives taps. The first two positions get an extra 8dp top margin, which is the first row of
 * the grid that createPhotosLayoutManager builds.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.BucketModel
import java.io.File

class AlbumsAdapter(private val context: Context) :
    RecyclerView.Adapter<AlbumsAdapter.AlbumsViewHolder>() {

    private var mData = ArrayList<BucketModel>()

    private var onAlbumClickListener: OnAlbumClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumsViewHolder {
        return AlbumsViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_albums, parent, false
            )
        )
    }

    override fun getItemCount() = mData.size

    override fun onBindViewHolder(holder: AlbumsViewHolder, position: Int) {
        // The cast edits the thumbnail's existing params in place, so the margin change takes
        // effect with no setLayoutParams call.
        val layoutParams = holder.albumThumbnail.layoutParams as ConstraintLayout.LayoutParams
        // Positions 0 and 1 form the first row only because createPhotosLayoutManager uses two
        // spans; changing the span count means changing this check too.
        if (position == 0 || position == 1) {
            layoutParams.topMargin = dp2px(8f)
        } else {
            // Holders are recycled, so a holder first bound at position 0 would keep its 8dp
            // margin at position 10 without this reset.
            layoutParams.topMargin = 0
        }
        holder.bindItemData(mData[position])
    }

    /**
     * Stores the caller's list itself rather than a copy.
     */
    fun setNewData(data: ArrayList<BucketModel>) {
        mData = data
        notifyDataSetChanged()
    }

    inner class AlbumsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val albumThumbnail: ImageView = itemView.findViewById(R.id.albumThumbnail)
        private val albumName: TextView = itemView.findViewById(R.id.albumName)
        private val albumPhotosCount: TextView = itemView.findViewById(R.id.albumPhotosCount)

        fun bindItemData(bucketModel: BucketModel) {
            // thumbnailUri is treated as a file path; the white placeholder shows until the file
            // is decoded.
            Glide.with(context)
                .load(File(bucketModel.thumbnailUri))
                .placeholder(ColorDrawable(context.resources.getColor(R.color.white)))
                .into(albumThumbnail)

            albumName.text = bucketModel.displayName
            albumPhotosCount.text = bucketModel.mediaCount.toString()

            // The listener is replaced on every bind, so a recycled holder reports the album it
            // currently shows; with no listener set, a tap does nothing.
            albumThumbnail.setOnClickListener {
                onAlbumClickListener?.albumClicked(bucketModel)
            }
        }
    }

    fun createPhotosLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, 2)
    }

    fun setOnAlbumClickListener(onAlbumClickListener: OnAlbumClickListener) {
        this.onAlbumClickListener = onAlbumClickListener
    }

    interface OnAlbumClickListener {
        fun albumClicked(bucketModel: BucketModel)
    }

}
