/*
 * Forwards every seek bar progress change to the volume view model, whether or not the user made
 * it. Touch start and stop only toggle the tracking flag, and nothing is forwarded when the owner
 * is null.
 */
package app.caldalor

import android.widget.SeekBar

class SeekBarTracker(
    private val owner: VolumeSettingViewModel?
) : SeekBar.OnSeekBarChangeListener {
    private var tracking = false

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        tracking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        tracking = false
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        owner?.setVolume(progress)
    }
}
