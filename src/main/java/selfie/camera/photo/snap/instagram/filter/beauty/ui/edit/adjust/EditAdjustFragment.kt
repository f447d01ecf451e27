/*
 * Lets the user tune brightness, contrast, saturation and color temperature of one image with a
 * horizontal wheel, previewed live in photoEnhanceView. onInit loads the bitmap, syncs the label
 * and wheel, then wires the adapter, the wheel and the preview's extremes callbacks. Picking an
 * item in the adapter sets currentAdjustType, which decides the setter and stored field that each
 * wheel value goes to in adjustImage. The four current fields mirror what the preview has been
 * given, so hasChanged compares them with the start values and updateTextValue restores the wheel
 * when the type changes. Done hands the preview's bitmap to onDone.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.adjust

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_edit_adjust.*
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.filter.MagiFilterType
import selfie.camera.photo.snap.instagram.filter.beauty.imageengine.PhotoEnhanceView
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditContract
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.base.BaseEditFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getFileBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getScreenWidth
import selfie.camera.photo.snap.instagram.filter.beauty.view.HorizontalProgressWheelView
import selfie.camera.photo.snap.instagram.filter.beauty.view.button.AlphaImageView
import selfie.camera.photo.snap.instagram.filter.beauty.view.recycler.AdjustRecyclerView

class EditAdjustFragment(
    editContract: EditContract,
    private val imageUri: String? = null,
    private val imageBitmap: Bitmap? = null
) : BaseEditFragment(editContract) {

    /**
     * Matches the adapter's START_POSITION item, index 4, which is BRIGHTNESS, so the fragment and
     * the highlighted icon agree before any tap.
     */
    private var currentAdjustType = MagiFilterType.BRIGHTNESS

    /**
     * Starting wheel values that hasChanged and reset compare against; color temperature starts
     * from its own value rather than the shared one.
     */
    private val startValue = 127
    private val startColorK = 69
    private var currentBrightness = startValue
    private var currentContrast = startValue
    private var currentSaturation = startValue
    private var currentColorK = startColorK

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_adjust
    }

    override fun onInit() {
        updateImage()
        updateTextValue()
        initAdjustRecycler()
        // Every wheel value is routed by adjustImage to whichever adjustment is currently
        // selected.
        horizontalProgress.setScrollingListener(object : HorizontalProgressWheelView.ScrollingListener {
            override fun onScroll(value: Int) {
                adjustImage(value)
            }
        })
        // When the preview reports that a limit is reached, the wheel is flagged at that end;
        // updateTextValue clears both flags again.
        photoEnhanceView.setOnReachExtremesListener(object : PhotoEnhanceView.OnReachExtremesListener {
            override fun leftReachExtremes() {
                horizontalProgress.setLeftExtremes(true)
            }

            override fun rightReachExtremes() {
                horizontalProgress.setRightExtremes(true)
            }
        })
        closeButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
    }

    override fun hasChanged(): Boolean {
        // A value scrolled away and then back to exactly its start value counts as unchanged.
        return currentBrightness != startValue || currentContrast != startValue || currentSaturation != startValue
            || currentColorK != startColorK
    }

    private fun initAdjustRecycler() {
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        adjustRecycler.layoutManager = layoutManager
        val magiAdjustAdapter = MagiAdjustAdapter(context)
        adjustRecycler.adapter = magiAdjustAdapter
        magiAdjustAdapter.setOnAdjustChangeListener(object : MagiAdjustAdapter.OnAdjustChangeListener {
            override fun onAdjustChanged(childView: View, adjustType: MagiFilterType, name: String) {
                currentAdjustType = adjustType
                adjustName.text = name
                // Switching type moves the wheel to that type's stored value, so the previous
                // type's position is not carried over.
                updateTextValue()

                // Center the selected item on screen
                val smoothValue = childView.x - (getScreenWidth() - childView.width) / 2
                // Example: on a 1080 px screen, a 200 px item at x = 700 gives 700 − (1080 − 200)
                // / 2 = 260, so scrolling right by 260 puts its centre at 540; an item left of
                // centre gives a negative value and scrolls left.
                adjustRecycler.smoothScrollBy(smoothValue.toInt(), 0)
            }

        })
    }

    /**
     * The value is applied to the preview first and then stored, so hasChanged and later type
     * switches see it; the label shows the preview's display value, not the raw wheel value. NONE
     * and other types fall to the empty branch and are ignored.
     */
    private fun adjustImage(value: Int) {
        when (currentAdjustType) {
            MagiFilterType.BRIGHTNESS -> {
                photoEnhanceView.setBrightness(value)
                currentBrightness = value
                progressText.text = photoEnhanceView.getBrightnessDisplay().toString()
            }
            MagiFilterType.CONTRAST -> {
                photoEnhanceView.setContrast(value)
                currentContrast = value
                progressText.text = photoEnhanceView.getContrastDisplay().toString()
            }
            MagiFilterType.SATURATION -> {
                photoEnhanceView.setSaturation(value)
                currentSaturation = value
                progressText.text = photoEnhanceView.getSaturationDisplay().toString()
            }
            MagiFilterType.COLOR_TEMPERATURE -> {
                photoEnhanceView.setColorTemperature(value)
                currentColorK = value
                progressText.text = photoEnhanceView.getColorTemperatureDisplay().toString()
            }
            else -> {
            }
        }
    }

    /**
     * Clearing both extreme flags after repositioning keeps an end marker from one adjustment from
     * showing on another.
     */
    private fun updateTextValue() {
        when (currentAdjustType) {
            MagiFilterType.BRIGHTNESS -> {
                progressText.text = photoEnhanceView.getBrightnessDisplay().toString()
                horizontalProgress.setCurrentValue(currentBrightness)
            }
            MagiFilterType.CONTRAST -> {
                progressText.text = photoEnhanceView.getContrastDisplay().toString()
                horizontalProgress.setCurrentValue(currentContrast)
            }
            MagiFilterType.SATURATION -> {
                progressText.text = photoEnhanceView.getSaturationDisplay().toString()
                horizontalProgress.setCurrentValue(currentSaturation)
            }
            MagiFilterType.COLOR_TEMPERATURE -> {
                progressText.text = photoEnhanceView.getColorTemperatureDisplay().toString()
                horizontalProgress.setCurrentValue(currentColorK)
            }
            else -> {
            }
        }
        horizontalProgress.setLeftExtremes(false)
        horizontalProgress.setRightExtremes(false)
    }

    /**
     * An in-memory bitmap takes precedence; imageUri is only decoded when no bitmap was passed.
     */
    private fun updateImage() {
        if (imageBitmap != null) {
            photoEnhanceView.setBitmap(imageBitmap)
        } else {
            photoEnhanceView.setBitmap(getFileBitmap(imageUri))
        }
    }

    /**
     * Restores brightness, contrast and saturation to startValue in both the preview and the
     * stored fields, then refreshes the label and wheel for the current type.
     */
    private fun reset() {
        photoEnhanceView.setBrightness(startValue)
        currentBrightness = startValue
        photoEnhanceView.setContrast(startValue)
        currentContrast = startValue
        photoEnhanceView.setSaturation(startValue)
        currentSaturation = startValue
        updateTextValue()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeButton -> onClose()
            R.id.doneButton -> {
                // Done only acts when the preview has a bitmap; the save event is logged after
                // onDone receives it.
                photoEnhanceView
                    ?.bitmap
                    ?.let {
                        onDone(it)
                        StatisticalWrapper.EditEvent.adjustSave()
                    }
            }
        }
    }

    companion object {
        /**
         * Forwards the arguments unchanged to the constructor; either imageUri or imageBitmap is
         * expected to supply the image.
         */
        fun newInstance(editContract: EditContract, imageUri: String?, imageBitmap: Bitmap?): EditAdjustFragment {
            return EditAdjustFragment(editContract, imageUri, imageBitmap)
        }
    }
}
