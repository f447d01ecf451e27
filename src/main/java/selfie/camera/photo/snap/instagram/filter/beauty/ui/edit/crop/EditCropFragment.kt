/*
 * Crop screen for the editor: it loads either a bitmap or a file path into cropImageView and
 * records the starting crop rectangle, which hasChanged compares against. Button clicks rotate,
 * reset, close, or take the cropped image and pass it to the base class's onDone. hasChanged
 * depends on startRect, which is set only once the image is in the view.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.crop

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.view.View
import kotlinx.android.synthetic.main.fragment_edit_crop.*
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditContract
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.base.BaseEditFragment
import java.io.File

class EditCropFragment(editContract: EditContract, private val imageUri: String? = null,
                       private val imageBitmap: Bitmap? = null) : BaseEditFragment(editContract) {
    /**
     * Crop rectangle as first shown after loading, used as the baseline for hasChanged.
     */
    private lateinit var startRect: Rect

    companion object {
        fun newInstance(editContract: EditContract, uri: String?, bitmap: Bitmap?): EditCropFragment {
            return EditCropFragment(editContract, uri, bitmap)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_edit_crop
    }

    override fun onInit() {
        // A bitmap takes precedence; when it is null, imageUri is read as a local file path and
        // must not be null.
        if (imageBitmap != null) {
            cropImageView.setImageBitmap(imageBitmap)
            startRect = cropImageView.cropRect
        } else {
            val newUri = Uri.fromFile(File(imageUri!!))
            cropImageView.setImageUriAsync(newUri)
            // Because the load is asynchronous, the initial rectangle is only known inside this
            // completion listener.
            cropImageView.setOnSetImageUriCompleteListener { _, _, _ ->
                startRect = cropImageView.cropRect
            }
        }
        // Any move of the crop window shows the reset button, and the reset branch below hides it
        // again.
        cropImageView.setOnCropWindowChangedListener {
            resetButton.visibility = View.VISIBLE
        }
        rotateButton.setOnClickListener(this)
        resetButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
    }

    override fun hasChanged(): Boolean {
        return startRect != cropImageView.cropRect
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each tap rotates the image by -90 degrees.
            R.id.rotateButton -> cropImageView.rotateImage(-90)
            R.id.resetButton -> {
                cropImageView.resetCropRect()
                resetButton.visibility = View.GONE
            }
            R.id.closeButton -> onClose()
            R.id.doneButton -> {
                // The cropped region goes through onDone, which updates the contract and leaves
                // the screen before the save event is logged.
                val bitmap = cropImageView.croppedImage
                onDone(bitmap)
                StatisticalWrapper.EditEvent.cropSave()
            }
        }
    }
}
