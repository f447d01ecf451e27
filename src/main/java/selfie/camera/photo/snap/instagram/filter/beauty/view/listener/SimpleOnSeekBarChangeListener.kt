package selfie.camera.photo.snap.instagram.filter.beauty.view.listener

import android.widget.SeekBar

/** A SeekBar listener whose methods do nothing; override only what is needed. */
open class SimpleOnSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
