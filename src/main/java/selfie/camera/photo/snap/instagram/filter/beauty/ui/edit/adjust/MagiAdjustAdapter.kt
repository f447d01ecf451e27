/*
 * Supplies the horizontal row of adjustment icons and reports which one the user picks. Four NONE
 * padding entries at each end surround the four real types, so the outermost real items can still
 * be scrolled to the centre. Padding rows bind as invisible and ignore clicks. selected holds the
 * highlighted position, starting at START_POSITION; a click moves it, rebinds the old and new
 * rows, then tells the listener the view, type and name.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.adjust

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType

class MagiAdjustAdapter(private val context: Context?) : RecyclerView.Adapter<MagiAdjustAdapter.AdjustHolder>() {
    private var adjustChangeListener: OnAdjustChangeListener? = null

    /**
     * Indices 4 to 7, equal to START_POSITION and END_POSITION, hold the real types; changing the
     * padding count means changing notReallyPosition and those constants too.
     */
    private val filters = arrayOf(
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.BRIGHTNESS),
        AdjustInfo(MagiFilterType.CONTRAST),
        AdjustInfo(MagiFilterType.SATURATION),
        AdjustInfo(MagiFilterType.COLOR_TEMPERATURE),
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.NONE),
        AdjustInfo(MagiFilterType.NONE)
    )

    // Padding slots at both ends that hold no real adjustment
    private val notReallyPosition = intArrayOf(
        0, 1, 2, 3, filters.size - 4,
        filters.size - 3, filters.size - 2, filters.size - 1
    )

    private var selected = START_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdjustHolder {
        return AdjustHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_adjust_layout, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    override fun onBindViewHolder(holder: AdjustHolder, position: Int) {
        // INVISIBLE rather than GONE keeps the padding slot's width, and returning here leaves no
        // click listener on it.
        if (notReallyPosition.contains(position)) {
            holder.itemView.visibility = View.INVISIBLE
            return
        }
        // Recycled holders may have been hidden as padding before, so visibility is set back
        // explicitly.
        holder.itemView.visibility = View.VISIBLE
        val filterInfo = filters[position]
        holder.adjustImage.setBackgroundResource(filterInfo.iconRes)
        holder.adjustImage.isActivated = selected == position
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (notReallyPosition.contains(position)) {
                    return
                }
                // Tapping the already highlighted item neither rebinds nor calls the listener.
                if (selected == position) {
                    return
                }

                val previousSelected = selected
                selected = position
                // Rebinding both rows moves the activated state from the old item to the new one.
                notifyItemChanged(previousSelected)
                notifyItemChanged(position)

                if (adjustChangeListener != null) {
                    // The item view is passed so the listener can measure its position, as the
                    // fragment does to centre it.
                    adjustChangeListener!!.onAdjustChanged(
                        holder.itemView, filterInfo.type, filterInfo.name
                    )
                }
            }

        })
    }

    fun setOnAdjustChangeListener(adjustChangeListener: OnAdjustChangeListener) {
        this.adjustChangeListener = adjustChangeListener
    }

    inner class AdjustHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adjustImage: ImageView

        init {
            adjustImage = itemView.findViewById(R.id.adjustImage)
        }
    }

    interface OnAdjustChangeListener {
        fun onAdjustChanged(childView: View, adjustType: MagiFilterType, name: String)
    }

    companion object {
        const val START_POSITION = 4
        const val END_POSITION = 7
    }

}
