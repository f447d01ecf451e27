package selfie.camera.photo.snap.instagram.filter.beauty.view.recycler

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/** The horizontal list of adjust types (edit screen); its screen sets the layout manager. */
class AdjustRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)
