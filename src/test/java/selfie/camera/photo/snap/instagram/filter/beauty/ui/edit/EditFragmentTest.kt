/*
 * Drives the photo editor through its UI under Robolectric: each test starts EditActivity, taps
 * the thumbnail of a generated red and green photo to reach editFragment, then works one tool
 * (crop, adjust, filter, text) inside the editor's child container and checks the bitmap the
 * editor shows after Done. All helpers share one lateinit activity, and open() starts it only on
 * first use, so a later open() reuses the current activity, including one returned by recreate.
 * click() picks the open tool's view when a tool is open, otherwise the editor's own view, and
 * every action ends with TestSupport.settle() so posted work has run before the asserts. Saving,
 * the discard sheet, recreation and leaving without edits are covered too.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.ui.edit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.theartofdev.edmodo.cropper.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import selfie.camera.photo.snap.instagram.filter.beauty.EditActivity
import selfie.camera.photo.snap.instagram.filter.beauty.R
import selfie.camera.photo.snap.instagram.filter.beauty.TestSupport
import selfie.camera.photo.snap.instagram.filter.beauty.cameraengine.MagiCameraEngine
import selfie.camera.photo.snap.instagram.filter.beauty.imageengine.PhotoEnhanceView
import selfie.camera.photo.snap.instagram.filter.beauty.view.sticker.StickerView
import selfie.camera.photo.snap.instagram.filter.beauty.view.sticker.TextSticker
import java.io.File

/** The photo editor, opened as the notification's Edit button does: gallery in edit mode, then a photo tap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EditFragmentTest {
    private val app get() = TestSupport.app
    /**
     * Set by open() on first use; replaced by TestSupport.recreate, after which open() keeps using
     * the new activity.
     */
    private lateinit var activity: AppCompatActivity

    /** A 200x100 photo, left half red and right half green, among the phone's photos. */
    private val photo = TestSupport.addDevicePhoto("Camera", 1_600_000_000_000L, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply {
            drawColor(Color.RED)
            // Columns 100 to 199 turn green, so points such as (150, 50) or three quarters of the
            // width read green, while (50, 50) and a quarter of the width read red.
            drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.GREEN })
        }
    })

    /**
     * Settles before the tap so the thumbnail grid exists, and fails at once unless the tap lands
     * on editFragment.
     */
    private fun open(picked: File = photo) {
        if (!::activity.isInitialized) activity = TestSupport.start(EditActivity::class.java).get()
        TestSupport.settle()
        TestSupport.thumbnail(activity, picked).performClick()
        TestSupport.settle()
        assertEquals(R.id.editFragment, TestSupport.destination(activity))
    }

    /**
     * Throws (through !! or the cast) when the nav host's first child is not an EditFragment.
     */
    private fun editor() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first() as EditFragment

    /** The editor open over the photo, if any (a closed one stays known to the back stack, not added). */
    private fun child(): Fragment? = editor().childFragmentManager.fragments.lastOrNull { it.id == R.id.fragmentContainer }

    private fun <T : View> e(id: Int): T = editor().requireView().findViewById(id)

    /**
     * Throws when no tool is open, because child() is then null.
     */
    private fun <T : View> c(id: Int): T = child()!!.requireView().findViewById(id)

    /**
     * The tool is checked first, so ids shared with the editor, such as doneButton, reach the open
     * tool's button.
     */
    private fun click(id: Int) {
        (if (child() != null) c<View>(id) else e(id)).performClick()
        TestSupport.settle()
    }

    private fun destination() = TestSupport.destination(activity)

    private fun back() {
        // Goes through the dispatcher so fragment back callbacks, such as the save and discard
        // checks, can intercept it.
        activity.onBackPressedDispatcher.onBackPressed()
        TestSupport.settle()
    }

    private fun item(list: Int, position: Int) {
        // Only laid-out rows have a holder; an off-screen position gives null and the !! throws.
        c<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        TestSupport.settle()
    }

    /** The picture the editor shows. */
    private fun shown() = (e<ImageView>(R.id.srcImageView).drawable as BitmapDrawable).bitmap

    /**
     * Compares only red, green and blue (shifts 16, 8, 0) and ignores alpha; each channel may
     * differ by up to 12, so rgb(128, 128, 128) accepts 116 to 140, and the failure message shows
     * the actual colour in hex.
     */
    private fun assertColor(expected: Int, actual: Int) {
        for (shift in intArrayOf(16, 8, 0)) {
            assertEquals("%08x".format(actual), (expected shr shift and 255).toFloat(), (actual shr shift and 255).toFloat(), 12f)
        }
    }

    /** Crop with no change, the quickest edit. */
    private fun cropDone() {
        click(R.id.cropButton)
        click(R.id.doneButton)
    }

    @Test
    fun cropRotateDragResetDone() {
        open()
        click(R.id.cropButton)
        val crop = c<CropImageView>(R.id.cropImageView)
        // The crop starts as the whole 200x100 image.
        assertEquals(Rect(0, 0, 200, 100), crop.cropRect)
        click(R.id.rotateButton)
        // A quarter turn to the left: the green right half is now on top.
        assertEquals(Rect(0, 0, 100, 200), crop.cropRect)
        // Where the view fits the 100x200 image, keeping the handles' room (24 dp) around it.
        val room = 48f
        // The image is fitted inside the view minus that margin, and top is its upper edge on
        // screen because the image is centred vertically, so image rows convert to screen y as top
        // + row * scale.
        val scale = minOf((crop.width - 2 * room) / 100, (crop.height - 2 * room) / 200)
        val top = (crop.height - 200 * scale) / 2
        val x = crop.width / 2f
        // Pulling the top edge down 150 image rows leaves the bottom 50 rows, which after the left
        // turn are the red half.
        TestSupport.drag(crop, x, top, x, top + 150 * scale)
        assertEquals(View.VISIBLE, c<View>(R.id.resetButton).visibility)
        assertEquals(Rect(0, 150, 100, 200), crop.cropRect)
        click(R.id.resetButton)
        assertEquals(Rect(0, 0, 100, 200), crop.cropRect)
        assertEquals(View.GONE, c<View>(R.id.resetButton).visibility)
        TestSupport.drag(crop, x, top, x, top + 150 * scale)
        click(R.id.doneButton)
        assertNull(child())
        val shown = shown()
        // The 100x50 red crop has a width-to-height ratio of 2.
        assertEquals(2f, shown.width / shown.height.toFloat(), 0.05f)
        assertColor(Color.RED, shown.getPixel(shown.width / 2, shown.height / 2))
        // The next editor starts from the crop.
        click(R.id.adjustButton)
        val adjusted = c<PhotoEnhanceView>(R.id.photoEnhanceView).bitmap!!
        // The adjust tool receives the 100x50 crop, not the original 200x100 photo.
        assertEquals(100, adjusted.width)
        assertEquals(50, adjusted.height)
    }

    @Test
    fun adjustBrightnessAndContrast() {
        open()
        click(R.id.adjustButton)
        val label = c<TextView>(R.id.progressText)
        val wheel = c<View>(R.id.horizontalProgress)
        val enhance = c<PhotoEnhanceView>(R.id.photoEnhanceView)
        assertEquals("0", label.text.toString())
        // 4 dp (8 px) a step; dragging left raises the value: 20 steps up of 127.
        TestSupport.drag(wheel, 300f, 20f, 140f, 20f)
        assertEquals("15", label.text.toString())
        // Red rises in green and blue; the check allows 12 either way on each channel.
        assertColor(Color.rgb(255, 20, 20), enhance.bitmap!!.getPixel(50, 50))
        // The other way past the lowest value: the wheel stops at -100, one step back gives -99.
        TestSupport.drag(wheel, 0f, 20f, 700f, 20f)
        TestSupport.drag(wheel, 0f, 20f, 700f, 20f)
        assertEquals("-100", label.text.toString())
        // One step (8 px) from the bottom: (-127 + 1) * 100 / 127 = -99.2, shown as -99.
        TestSupport.drag(wheel, 300f, 20f, 292f, 20f)
        assertEquals("-99", label.text.toString())
        // 126 more steps bring the step count back to 0.
        TestSupport.drag(wheel, 300f, 20f, 300f - 8 * 126, 20f)
        assertEquals("0", label.text.toString())
        // Contrast starts from its own value; at its lowest every colour is mid-grey.
        item(R.id.adjustRecycler, 5)
        assertEquals(app.getString(R.string.filter_contrast), c<TextView>(R.id.adjustName).text.toString())
        assertEquals("0", label.text.toString())
        // 127 steps of 8 px to the right take contrast to its lowest value, -100.
        TestSupport.drag(wheel, 0f, 20f, 8f * 127, 20f)
        assertEquals("-100", label.text.toString())
        assertColor(Color.rgb(128, 128, 128), enhance.bitmap!!.getPixel(150, 50))
        click(R.id.doneButton)
        assertNull(child())
        // A quarter of the width is the red half, so after Done the whole photo is grey, not only
        // the green half checked above.
        assertColor(Color.rgb(128, 128, 128), shown().let { it.getPixel(it.width / 4, it.height / 2) })
    }

    @Test
    fun filterChosenThenDone() {
        open()
        click(R.id.filterButton)
        item(R.id.filterRecycler, 5)
        assertEquals(app.getString(R.string.filter_fairytale), c<TextView>(R.id.filterName).text.toString())
        click(R.id.doneButton)
        // The filter works on its own thread.
        for (i in 1..100) if (child() != null) TestSupport.settle()
        assertNull(child())
        // The filtered photo (GL draws nothing under Robolectric, so its pixels stay) replaces the original.
        val shown = shown()
        assertEquals(2f, shown.width / shown.height.toFloat(), 0.05f)
        // The right half stays green.
        assertColor(Color.GREEN, shown.getPixel(shown.width * 3 / 4, shown.height / 2))
    }

    @Test
    fun textTypedColouredAddedRemovedThenDone() {
        open()
        click(R.id.textButton)
        val stickers = c<StickerView>(R.id.stickerView)
        // Opening the text tool adds one sticker holding the placeholder text.
        val sticker = stickers.currentSticker as TextSticker
        assertEquals(1, stickers.stickerCount)
        assertEquals(app.getString(R.string.edit_enter_text), sticker.text)
        c<EditText>(R.id.editText).setText("Hi")
        click(R.id.inputDoneButton)
        assertEquals("Hi", sticker.text)
        // Position 4 of the colour list is blue.
        item(R.id.colorRecycler, 4)
        val blue = app.getColor(R.color.edit_text_color_blue)
        assertEquals(blue, sticker.textColor)
        assertEquals(app.getString(R.string.edit_text_blue), c<TextView>(R.id.colorName).text.toString())
        // A second sticker; emptying its text and confirming removes it again, so the count goes
        // back to 1.
        click(R.id.addTextButton)
        assertEquals(2, stickers.stickerCount)
        c<EditText>(R.id.editText).setText("")
        click(R.id.inputDoneButton)
        assertEquals(1, stickers.stickerCount)
        click(R.id.doneButton)
        assertNull(child())
        val shown = shown()
        val pixels = IntArray(shown.width * shown.height).also { shown.getPixels(it, 0, shown.width, 0, 0, shown.width, shown.height) }
        // The photo holds only red and green, so a bluish pixel shows that the blue text was drawn
        // into the saved bitmap.
        assertTrue(pixels.any { Color.blue(it) > 180 && Color.red(it) < 80 && Color.green(it) < 140 })
    }

    /** Over a nearly square portrait photo the text layer keeps to the page's padded width (640 px), in the photo's shape. */
    @Test
    fun textLayerOfANearlySquarePortraitPhotoFitsThePage() {
        // A 180x200 photo: taller than it is wide, close to square.
        open(TestSupport.addDevicePhoto("Camera", 1_600_000_100_000L, Bitmap.createBitmap(180, 200, Bitmap.Config.ARGB_8888)))
        click(R.id.textButton)
        val layer = c<StickerView>(R.id.stickerView).layoutParams
        // 711 is about 640 * 200 / 180, the photo's 9:10 shape at the page width.
        assertEquals(listOf(639, 711), listOf(layer.width, layer.height))
    }

    @Test
    fun stickerTapDragScaleDelete() {
        open()
        click(R.id.textButton)
        val view = c<StickerView>(R.id.stickerView)
        val sticker = view.currentSticker!!
        // Indices 0 and 1 are the top-left corner and 4 and 5 the bottom-right, so the centre is
        // their midpoint.
        val start = sticker.corners()
        val cx = (start[0] + start[4]) / 2
        val cy = (start[1] + start[5]) / 2
        // A drag of zero length is a tap on the sticker, which puts focus in the text field.
        TestSupport.drag(view, cx, cy, cx, cy)
        assertTrue(c<EditText>(R.id.editText).isFocused)
        // The move is checked on the top-left x, which should shift by the same 30 px.
        TestSupport.drag(view, cx, cy, cx + 30, cy + 20)
        assertEquals(start[0] + 30, sticker.corners()[0], 1f)
        // The bottom-right handle, pulled twice as far from the centre, doubles the sticker.
        TestSupport.drag(view, start[4] + 30, start[5] + 20, 2 * start[4] - cx + 30, 2 * start[5] - cy + 20)
        val scaled = sticker.corners()
        assertEquals(2 * (start[4] - start[0]), scaled[4] - scaled[0], 2f)
        // A tap on the top-left corner deletes the sticker.
        TestSupport.drag(view, scaled[0], scaled[1], scaled[0], scaled[1])
        assertEquals(0, view.stickerCount)
    }

    @Test
    fun saveShowsLoadingThenAdThenSavedScreen() {
        open()
        cropDone()
        // Files in the media folder before saving; one more must be there after Done.
        val saved = MagiCameraEngine.mediaDirPath.list()!!.size
        val loading = e<LottieAnimationView>(R.id.loadingView)
        var played = false
        // Records whether the loading animation actually started, not only whether it became
        // visible.
        loading.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                played = true
            }
        })
        click(R.id.doneButton)
        assertEquals(View.VISIBLE, loading.visibility)
        assertTrue(played)
        assertEquals(saved + 1, MagiCameraEngine.mediaDirPath.list()!!.size)
        // Back (as cancel, through the same check) waits while saving.
        back()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(R.id.editFragment, destination())
        // Moves the clock 3 s ahead; once the interstitial is closed the loading view hides and
        // the success screen shows.
        TestSupport.later(3000)
        TestSupport.closeInterstitial(activity)
        assertEquals(View.GONE, loading.visibility)
        assertTrue(child() is EditSaveSuccessFragment)
        assertTrue(c<ImageView>(R.id.photoImageView).drawable != null)
        assertTrue(c<ViewGroup>(R.id.adRootView).childCount > 0)
        click(R.id.shareButton)
        // Share starts a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        click(R.id.closeButton)
        assertEquals(R.id.galleryFragment, destination())
    }

    /** After a text edit (the photo composed with its stickers) the editor closes cleanly. */
    @Test
    fun discardSheetAfterATextEdit() {
        open()
        click(R.id.textButton)
        click(R.id.doneButton)
        // Cancel after an edit asks first, in a sheet that carries an ad.
        click(R.id.cancelButton)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertTrue(sheet.findViewById<ViewGroup>(R.id.sheetAdContainer).childCount > 0)
        sheet.findViewById<View>(R.id.sheetCancel).performClick()
        TestSupport.settle()
        // The sheet's own cancel keeps the editor open.
        assertEquals(R.id.editFragment, destination())
        back()
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again.isShowing)
        // The first sheet item leaves for the gallery.
        TestSupport.chooseFirstSheetItem()
        TestSupport.settle()
        assertEquals(R.id.galleryFragment, destination())
    }

    /** The system rebuilds the activity over an editor and during the save: it routes to the gallery again. */
    @Test
    fun recreatedOverAnEditorOrWhileSavingTheAppReturnsToTheGallery() {
        open()
        click(R.id.adjustButton)
        // Recreating over the adjust tool lands on the gallery; the next open() reuses this new
        // activity.
        activity = TestSupport.recreate(activity)
        assertEquals(R.id.galleryFragment, destination())
        open()
        cropDone()
        click(R.id.doneButton)
        // Recreating during the save still ends on the gallery once the 3 s have passed.
        activity = TestSupport.recreate(activity)
        TestSupport.later(3000)
        assertEquals(R.id.galleryFragment, destination())
    }

    @Test
    fun withoutAnEditBackAndDoneLeave() {
        // Runs twice over the same activity: back, then Done, each straight after opening with no
        // edit, so no dialog appears.
        for (leave in listOf({ back() }, { click(R.id.doneButton) })) {
            open()
            leave()
            assertNull(ShadowDialog.getLatestDialog())
            assertEquals(R.id.galleryFragment, destination())
        }
    }
}
