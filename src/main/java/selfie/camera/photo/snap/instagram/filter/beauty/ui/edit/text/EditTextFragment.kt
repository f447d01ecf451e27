/*
 * Lets the user put coloured text stickers on a photo and flatten them into one bitmap. onInit
 * loads the photo, sets up the colour list, sizes the sticker overlay to the photo and queues a
 * placeholder sticker. Tapping a sticker opens the keyboard, and the keyboard callbacks raise an
 * input bar whose text is committed to the selected sticker. The Done button snapshots the
 * overlay, draws it over the photo and passes the result to onDone. textColor and imageBitmap are
 * shared across these steps, and imageBitmap may be replaced by a scaled copy while composing.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Layout
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.fragment_edit_text.*

import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.EditContract
import selfie.camera.photo.snap.instagram.filter.beauty.ui.edit.base.BaseEditFragment
import selfie.camera.photo.snap.instagram.filter.beauty.utils.closeKeyboard
import selfie.camera.photo.snap.instagram.filter.beauty.utils.dp2px
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getFileBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.utils.getScreenWidth
import selfie.camera.photo.snap.instagram.filter.beauty.utils.scaleBitmap
import selfie.camera.photo.snap.instagram.filter.beauty.utils.setWidthHeight
import selfie.camera.photo.snap.instagram.filter.beauty.utils.showKeyboard
import selfie.camera.photo.snap.instagram.filter.beauty.utils.keyboard.KeyboardWatcher
import selfie.camera.photo.snap.instagram.filter.beauty.view.sticker.SimpleStickerOperationListener
import selfie.camera.photo.snap.instagram.filter.beauty.view.sticker.Sticker
import selfie.camera.photo.snap.instagram.filter.beauty.view.sticker.StickerView
import selfie.camera.photo.snap.instagram.filter.beauty.view.sticker.TextSticker

/**
 * imageBitmap may be null, in which case it is decoded from imageUri; initStickerView and
 * composeBitmap dereference it with !!, so one of the two must yield a bitmap.
 */
class EditTextFragment(editContract: EditContract, private val imageUri: String?, private var imageBitmap: Bitmap?) : BaseEditFragment(editContract), KeyboardWatcher.OnKeyboardToggleListener {

    /**
     * Reading this before initTextColorRecycler assigns it throws IllegalStateException, because
     * of the notNull delegate.
     */
    private var textColor by Delegates.notNull<Int>()
    private lateinit var keyboardWatcher: KeyboardWatcher

    companion object {
        fun newInstance(editContract: EditContract, uri: String?, bitmap: Bitmap?): EditTextFragment {
            return EditTextFragment(editContract, uri, bitmap)
        }
    }

    /**
     * Order matters: initImageBitmap must fill imageBitmap before initStickerView reads it, and
     * textColor must be set before the posted placeholder sticker reads it.
     */
    override fun onInit() {
        initImageBitmap()
        initTextColorRecycler()
        initStickerView()
        initKeyBoardWatcher()
        closeButton.setOnClickListener(this)
        doneButton.setOnClickListener(this)
        addTextButton.setOnClickListener(this)
        inputCloseButton.setOnClickListener(this)
        inputDoneButton.setOnClickListener(this)
    }

    private fun initKeyBoardWatcher() {
        // The watcher reports keyboard show and hide through onKeyboardShown and onKeyboardClosed,
        // and onDestroyView destroys it.
        keyboardWatcher = KeyboardWatcher(requireView().findViewById<ConstraintLayout>(R.id.rootView))
        keyboardWatcher.setListener(this)
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is consumed; returning false for other actions leaves them
                // to the default editor handling.
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> inputTextDeon()
                    else -> return false
                }
                return true
            }
        })
    }

    private fun initTextColorRecycler() {
        // New stickers start in this colour until a colour is picked from the list.
        textColor = resources.getColor(R.color.edit_text_color_red)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        colorRecycler.layoutManager = layoutManager
        colorRecycler.adapter = TextColorAdapter(context).apply {
            setOnColorChangeListener(object : TextColorAdapter.OnColorChangeListener {
                // The picked colour updates the label and the colour for later stickers, and
                // recolours the selected sticker only when it is a TextSticker; update() redraws
                // it.
                override fun onColorChanged(name: String, color: Int) {
                    requireView().findViewById<TextView>(R.id.colorName).text = name
                    textColor = color
                    (requireView().findViewById<StickerView>(R.id.stickerView).currentSticker as? TextSticker)?.textColor = color
                    requireView().findViewById<StickerView>(R.id.stickerView).update()
                }
            })
        }
    }

    private fun initImageBitmap() {
        if (imageBitmap == null) {
            // A passed-in bitmap takes priority, so the file is read only when none was given.
            imageBitmap = getFileBitmap(imageUri)
        }
        Glide.with(this).load(imageBitmap).into(photoImageView)
    }

    /**
     * Sizes the sticker overlay to the photo's aspect ratio. Landscape fills the padded screen
     * width; portrait fits a 3:4 box of that width. E.g. a padded width of 960px and a 4000x3000 photo
     * (rate 1.333) give 960x720; a 3000x4000 photo (rate 0.75) gives height 1280 and width 960, and
     * a 3600x4000 one (rate 0.9) 959x1066.
     */
    private fun initStickerView() {
        val imageWidth = imageBitmap!!.width
        val imageHeight = imageBitmap!!.height
        val rate: Float = imageWidth * 1.0f / imageHeight
        val stickView_width: Int
        val stickView_height: Int
        if (imageWidth >= imageHeight) {
            // 20dp of margin is subtracted on each side of the screen.
            stickView_width = getScreenWidth() - dp2px(20f) - dp2px(20f)
            stickView_height = (stickView_width / rate).toInt()
        } else {
            // maxOf keeps the height at most the padded width ÷ 0.75, so very tall photos come out
            // narrower. For example, a 1000x4000 photo (rate 0.25) with a padded width of 960
            // gives height 1280 and width 320.
            stickView_height = ((getScreenWidth() - dp2px(20f) - dp2px(20f)) / maxOf(0.75f, rate)).toInt()
            stickView_width = (stickView_height * rate).toInt()
        }
        stickerView.setWidthHeight(stickView_width, stickView_height)
        stickerView.setOnStickerOperationListener(object : SimpleStickerOperationListener() {
            override fun onStickerClicked(sticker: Sticker?) {
                super.onStickerClicked(sticker)
                editText.showKeyboard()
            }

            override fun onStickerDeleted(sticker: Sticker?) {
                super.onStickerDeleted(sticker)
                requireView().findViewById<EditText>(R.id.editText).closeKeyboard()
            }
        })
        // Deferred to the view's message queue, so the placeholder is added after the size set
        // above has been applied.
        stickerView.post(object : Runnable {
            override fun run() {
                val defaultText = resources.getString(R.string.edit_enter_text)
                addTextSticker(defaultText)
            }
        })
    }


    private fun addTextSticker(text: String) {
        val sticker = TextSticker(requireContext())
        sticker.text = text
        sticker.textColor = textColor
        sticker.textAlign = Layout.Alignment.ALIGN_CENTER
        // Called after the text and alignment are set, so the sticker's bounds match its content.
        sticker.resizeText()
        requireView().findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
    }

    private fun saveBitmap() {
        // Nothing in this file unlocks the view again after Done.
        stickerView.isLocked = true
        val screenshot = stickerView.createBitmap()
        composeBitmap(screenshot)
    }

    /**
     * Matches the snapshot and the photo by width, then draws the snapshot over the photo at the
     * origin. A 960x720 snapshot on a 4000x3000 photo is scaled up to 4000x3000. A 640x480 photo
     * under a 960x720 snapshot is itself scaled to 960x720. When the widths are equal, neither is
     * scaled.
     */
    private fun composeBitmap(inputBitmap: Bitmap) {
        var fit_inputBitmap = inputBitmap
        if (inputBitmap.width > imageBitmap!!.width) {
            // Scaled into a new bitmap: the photo itself stays on screen through Glide.
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap!!, fit_inputBitmap.width, fit_inputBitmap.height, true)
        } else if (fit_inputBitmap.width < imageBitmap!!.width) {
            fit_inputBitmap = scaleBitmap(imageBitmap!!.width, imageBitmap!!.height, fit_inputBitmap)
        }
        val result_bitmap: Bitmap = Bitmap.createBitmap(imageBitmap!!.width, imageBitmap!!.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result_bitmap)
        canvas.drawBitmap(imageBitmap!!, 0f, 0f, null)
        canvas.drawBitmap(fit_inputBitmap, 0f, 0f, null)
        // Recycles only the overlay, which is either the snapshot or its scaled copy; the photo
        // bitmap drawn first is not recycled.
        fit_inputBitmap.recycle()
        onDone(result_bitmap)
    }

    private fun inputTextDeon() {
        // Committing empty text is treated like cancelling, so the selected sticker is removed.
        if (editText.text.toString().isNotEmpty()) {
            editText.closeKeyboard()
            (stickerView.currentSticker as? TextSticker)?.text = editText.text.toString()
            (stickerView.currentSticker as? TextSticker)?.resizeText()
            stickerView.update()
        } else {
            inputTextClose()
        }
    }

    private fun inputTextClose() {
        editText!!.closeKeyboard()
        // Removes whichever sticker is selected, including a placeholder just added by the
        // add-text button.
        stickerView.removeCurrentSticker()

    }

    override fun hasChanged(): Boolean {
        // Because a placeholder sticker is added on init, this stays true until every sticker has
        // been removed.
        return stickerView.stickerCount > 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
        keyboardWatcher.destroy()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.closeButton -> onClose()
            R.id.doneButton -> {
                saveBitmap()
                StatisticalWrapper.EditEvent.textSave()
            }
            R.id.addTextButton -> {
                // Each tap adds a fresh placeholder sticker, which becomes the target of the input
                // bar.
                editText!!.showKeyboard()
                val defaultText = resources.getString(R.string.edit_enter_text)
                addTextSticker(defaultText)
            }
            R.id.inputCloseButton -> inputTextClose()
            R.id.inputDoneButton -> inputTextDeon()
        }

    }

    //软键盘开关监听
    override fun onKeyboardShown(keyboardSize: Int) {
        // The input bar is lifted by the keyboard height so that it sits directly above the
        // keyboard.
        inputLayout.visibility = View.VISIBLE
        inputLayout.translationY = -keyboardSize.toFloat()
        val sticker = stickerView.currentSticker as? TextSticker
        // The placeholder text is not copied into the field, so new stickers start with an empty
        // field; real text is copied, and the cursor goes to its end.
        if (sticker != null && sticker.text != null && !sticker.text.equals(resources.getString(R.string.edit_enter_text))) {
            editText.setText(sticker.text)
            editText.setSelection(editText.text.length)
        }
    }

    override fun onKeyboardClosed() {
        inputLayout.translationY=0f
        inputLayout.visibility = View.GONE
        // Clearing the field keeps the previous sticker's text from appearing when the next
        // sticker is edited.
        editText.setText("")
    }

    override fun getLayoutId() = R.layout.fragment_edit_text

}
