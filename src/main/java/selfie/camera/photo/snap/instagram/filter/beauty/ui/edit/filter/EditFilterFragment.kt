/*
 * Filter screen for the editor: it shows the image in magiImageView above a horizontal list of
 * filters. Picking a filter applies it, shows its name and records it in currentFilterType.
 * hasChanged reports whether any filter other than NONE is selected. Done asks magiImageView to
 * render the filtered bitmap through a callback, and the result reaches onDone on the UI thread
 * through a post on doneButton.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.filter

import android.graphics.Bitmap
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_edit_filter.*
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.imageengine.MagiImageView
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.camera.MagiFilterAdapter
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditContract
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.base.BaseEditFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getScreenWidth

class EditFilterFragment(editContract: EditContract, private val imageUri: String?,
                         private val imageBitmap: Bitmap?) : BaseEditFragment(editContract) {
    /**
     * Starts at NONE, so a screen closed without picking a filter reports no change.
     */
    private var currentFilterType = MagiFilterType.NONE

    companion object {
        fun newInstance(editContract: EditContract, uri: String?, bitmap: Bitmap?): EditFilterFragment {
            return EditFilterFragment(editContract, uri, bitmap)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_filter
    }

    override fun onInit() {
        magiImageView.setImage(imageUri, imageBitmap)
        initFilterRecycler()
        closeButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
    }

    override fun hasChanged(): Boolean {
        return currentFilterType != MagiFilterType.NONE
    }

    private fun initFilterRecycler() {
        val layoutManager = LinearLayoutManager(context)
        // A horizontal layout makes the filter row scroll sideways, which the centring scroll
        // below relies on.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        filterRecycler.layoutManager = layoutManager
        val filterAdapter = MagiFilterAdapter(context)
        filterRecycler.adapter = filterAdapter
        filterAdapter.setOnFilterChangeListener(object : MagiFilterAdapter.OnFilterChangeListener {
            override fun onFilterChanged(childView: View, filterType: MagiFilterType, name: String) {
                currentFilterType = filterType
                magiImageView.setFilter(filterType)
                filterName.text = name
                // Scroll so the selected item ends up centred on screen
                val x = childView.x - (getScreenWidth() - childView.width) / 2
                // For example, on a 1080-pixel-wide screen, a 200-pixel item at x = 700 gives 700
                // - (1080 - 200) / 2 = 260. Scrolling by 260 moves its left edge to 440, which
                // centres it.
                filterRecycler.smoothScrollBy(x.toInt(), 0)
                StatisticalWrapper.EditEvent.filterSelect()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeButton -> onClose()
            R.id.doneButton -> magiImageView.saveBitmap(object : MagiImageView.OnSaveBitmapCompleteCallback {
                override fun saveBitmapComplete(bitmap: Bitmap) {
                    // Posting to doneButton queues onDone on the UI thread, whatever thread
                    // delivers this callback, so the filterSave event below is logged before
                    // onDone runs.
                    doneButton.post {
                        onDone(bitmap)
                    }
                    StatisticalWrapper.EditEvent.filterSave()
                }
            })
        }
    }
}
