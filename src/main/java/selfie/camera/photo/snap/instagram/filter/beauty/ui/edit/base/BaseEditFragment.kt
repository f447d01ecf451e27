/*
 * Base for the edit screens: it inflates the layout a subclass names, calls onInit once the view
 * exists, and sends system back presses to onClose. Closing only asks the EditContract to go back.
 * onDone first hands the result bitmap to the contract, then goes back, then reports a change, in
 * that order.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.base

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditContract

abstract class BaseEditFragment(protected open val editContract: EditContract) : Fragment(), View.OnClickListener {

    abstract fun getLayoutId(): Int

    abstract fun onInit()

    abstract fun hasChanged(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onClose()
            }
        }
        // Registering with this fragment as lifecycle owner ties the callback to its lifecycle, so
        // back presses stop reaching onClose once it is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onInit()
    }

    protected open fun onClose() {
        editContract.onBack(this)
    }

    open fun onDone(bitmap: Bitmap) {
        editContract.onBitmapUpdate(bitmap)
        editContract.onBack(this)
        editContract.onChanged()
    }
}
