/*
 * Gives PhotosAdapter one holder type whose bindData and bindClick do nothing by default;
 * subclasses override only what their row needs, and a plain instance renders nothing.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.photos.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import selfie.camera.photo.snap.instagram.filter.beauty.utils.photofile.MediaModel

open class PhotoBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun bindData(context: Context, isSelected: Boolean, itemData: MediaModel, position: Int) {

    }

    open fun bindClick(adapter: PhotosAdapter, position: Int, itemData: MediaModel) {

    }
}
