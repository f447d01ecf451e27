/*
 * Binds a fixed array of filter entries into RecyclerView rows, with four padding entries at each
 * end that render invisible and ignore clicks. Selection is one shared index. A click on a
 * different real entry re-binds the old and new rows so only one shows the selection background.
 * It then reports the filter to the registered listener and logs its offset from START_POSITION.
 * The marker dot appears only on the START_POSITION row.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.camera

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType.*
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper

class MagiFilterAdapter(
    private val context: Context?,
) : RecyclerView.Adapter<MagiFilterAdapter.FilterHolder>() {

    private var filterChangeListener: OnFilterChangeListener? = null
    /**
     * Indices 0-3 and 39-42 are NONE padding. Index 4 is a real NONE entry, the no-filter choice.
     * FAIRYTALE at 5 through SKETCH at 38 are the rest, so 43 entries in all. START_POSITION and
     * END_POSITION match 4 and 38 only while this layout is kept.
     */
    private val filters = arrayOf(
        FilterInfo(NONE), FilterInfo(NONE), FilterInfo(NONE),FilterInfo(NONE),FilterInfo(NONE),
        FilterInfo(FAIRYTALE), FilterInfo(COOL), FilterInfo(SUNRISE), FilterInfo(SUNSET),
        FilterInfo(WHITECAT), FilterInfo(BLACKCAT), FilterInfo(SKINWHITEN), FilterInfo(HEALTHY),
        FilterInfo(ROMANCE), FilterInfo(SAKURA), FilterInfo(WARM), FilterInfo(ANTIQUE),
        FilterInfo(NOSTALGIA), FilterInfo(CALM), FilterInfo(LATTE), FilterInfo(TENDER),
        FilterInfo(EMERALD), FilterInfo(EVERGREEN), FilterInfo(AMARO), FilterInfo(ARIZONA),
        FilterInfo(EARLYBIRD), FilterInfo(FREUD), FilterInfo(INKWELL), FilterInfo(KEVIN),
        FilterInfo(PIXAR), FilterInfo(RISE), FilterInfo(SIERRA),FilterInfo(SUTRO),
        FilterInfo(SENTOSA),FilterInfo(VALENCIA), FilterInfo(WALDEN), FilterInfo(CRUZ),
        FilterInfo(CRAYON), FilterInfo(SKETCH),FilterInfo(NONE),FilterInfo(NONE),FilterInfo(NONE),FilterInfo(NONE)
    )
    /**
     * Starts on the NONE entry at index 4, so that row is highlighted before any click.
     */
    private var selected = START_POSITION

    // Padding items at both ends of the list; hidden and not selectable.
    private val notReallyPosition =
        intArrayOf(
            0,
            1,
            2,
            3,
            filters.size - 4,
            filters.size - 3,
            filters.size - 2,
            filters.size - 1
        )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_filter_layout, parent, false)
        return FilterHolder(view)
    }

    override fun getItemCount(): Int {
        return filters.size
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {
        if (notReallyPosition.contains(position)) {
            holder.itemView.visibility = View.INVISIBLE
            return
        }
        // The dot marks index 4 whatever is selected. It is reset on every bind because holders
        // are recycled.
        if (position == START_POSITION){
            holder.point.visibility = View.VISIBLE
        } else {
            holder.point.visibility = View.INVISIBLE
        }
        holder.itemView.visibility = View.VISIBLE
        val filterInfo = filters[position]
        Glide.with(holder.filterImage)
            .load(filterInfo.iconRes)
            .placeholder(filterInfo.iconRes)
            .transform(RoundedCorners(4))
            .into(holder.filterImage)
        // Only the row whose index equals selected shows the background.
        holder.selectBackground.visibility = if (selected != position) View.INVISIBLE else View.VISIBLE
        holder.itemView.setOnClickListener {
            if (notReallyPosition.contains(position)) return@setOnClickListener
            if (selected == position) return@setOnClickListener
            // The old row is re-bound first so its background clears, then the clicked one; moving
            // from 4 to 7 refreshes rows 4 and 7.
            notifyItemChanged(selected)
            selected = position
            notifyItemChanged(position)
            if (filterChangeListener != null) {
                filterChangeListener!!.onFilterChanged(
                    holder.itemView,
                    filterInfo.type,
                    filterInfo.name
                )
                // Logs the index relative to the first real entry: index 7 (SUNRISE) logs 3, and
                // index 4 logs 0. Nothing is logged when no listener is set.
                StatisticalWrapper.CameraEvent.filterSelect(position- START_POSITION)
            }
        }

    }

    fun setOnFilterChangeListener(filterChangeListener: OnFilterChangeListener) {
        this.filterChangeListener = filterChangeListener
    }

    inner class FilterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterImage : ImageView = itemView.findViewById(R.id.filterImage)
        val selectBackground: View = itemView.findViewById(R.id.selectBackground)
        val point: View = itemView.findViewById(R.id.point)
    }

    interface OnFilterChangeListener {

        /**
         * Receives the clicked row view, the chosen filter type and its resolved display name.
         */
        fun onFilterChanged(childView: View, filterType: MagiFilterType, name: String)
    }

    companion object {
        /**
         * Index 38 is SKETCH, the last real entry before the trailing padding.
         */
        const val START_POSITION = 4
        const val END_POSITION = 38
    }

}
