/*
 * Shows a fixed row of eight text-color swatches in a RecyclerView and tracks which one is
 * selected. Names and colors are read from resources once, when the adapter is built. Binding
 * tints each swatch and shows the marker only on the selected row. A tap moves the selection,
 * redraws the old and new rows, then sends the swatch's name and color to the listener set through
 * setOnColorChangeListener. Selection starts on the first swatch, and nothing is reported until
 * the user taps a different one.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.text

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import selfie.camera.photo.snap.instagram.filter.beauty.R

class TextColorAdapter(private val context: Context?) :
    RecyclerView.Adapter<TextColorAdapter.TextColorViewHolder>() {

    private var colorChangeListener: OnColorChangeListener? = null
    /**
     * Index into colors of the row that shows the marker; 0 is the red entry.
     */
    private var selected = 0

    /**
     * Array order is the on-screen order; with a null context every name and color here is null.
     */
    private val colors = arrayOf(
        TextColorInfo(
            context?.getString(R.string.edit_text_red),
            context?.resources?.getColor(R.color.edit_text_color_red)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_orange),
            context?.resources?.getColor(R.color.edit_text_color_orange)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_yellow),
            context?.resources?.getColor(R.color.edit_text_color_yellow)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_green),
            context?.resources?.getColor(R.color.edit_text_color_green)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_blue),
            context?.resources?.getColor(R.color.edit_text_color_blue)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_purple),
            context?.resources?.getColor(R.color.edit_text_color_purple)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_black),
            context?.resources?.getColor(R.color.edit_text_color_black)
        ),
        TextColorInfo(
            context?.getString(R.string.edit_text_white),
            context?.resources?.getColor(R.color.edit_text_color_white)
        )
    )

    inner class TextColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View = itemView.findViewById(R.id.colorView)
        val selectView: View = itemView.findViewById(R.id.selectView)
    }

    interface OnColorChangeListener {
        fun onColorChanged(name: String, color: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextColorViewHolder =
        TextColorViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_text_color_layout, parent, false)
        )

    override fun getItemCount(): Int = colors.size

    override fun onBindViewHolder(holder: TextColorViewHolder, position: Int) {
        if (selected == position) {
            holder.selectView.visibility = View.VISIBLE
        } else {
            holder.selectView.visibility = View.GONE
        }
        val textColorInfo = colors[position]

        // The black swatch is tinted dark grey instead of its real color
        if (textColorInfo.name.equals(
                context?.getString(R.string.edit_text_black),
                false
            )
        ) {
            holder.colorView.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#4A4A4A"))
        } else {
            holder.colorView.backgroundTintList =
                ColorStateList.valueOf(textColorInfo.color!!)
        }
        // The captured position stays valid because the private array is never changed or
        // reordered.
        holder.itemView.setOnClickListener {
            // Tapping the swatch that is already selected causes no redraw and no callback.
            if (selected == position) return@setOnClickListener
            val previousSelected = selected
            selected = position
            // Only the two affected rows are rebound; for example, moving from 0 to 3 rebinds rows
            // 0 and 3.
            notifyItemChanged(previousSelected)
            notifyItemChanged(position)
            if (colorChangeListener == null) return@setOnClickListener
            // Reports the resource color, so black is sent as its real value even though its
            // swatch is tinted grey.
            colorChangeListener!!.onColorChanged(textColorInfo.name!!, textColorInfo.color!!)
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setOnColorChangeListener(colorChangeListener: OnColorChangeListener) {
        this.colorChangeListener = colorChangeListener
    }
}
