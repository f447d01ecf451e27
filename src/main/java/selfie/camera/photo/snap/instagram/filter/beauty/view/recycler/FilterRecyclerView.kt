package selfie.camera.photo.snap.instagram.filter.beauty.view.recycler

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The horizontal list of filters (camera and edit screens); its screen sets the layout manager. */
class FilterRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)
