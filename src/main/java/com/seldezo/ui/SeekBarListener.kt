/*
 * Seek bar listener for history playback that treats progress as parts of 1000 of the current
 * player's size. While dragging it shows the matching duration; on release it seeks that player
 * unless the owner is tracking, then clears isSeeking and refreshes playback state. The current
 * player is primary in mode NONE and secondary otherwise.
 */
package com.seldezo.ui

import android.widget.SeekBar
import app.core.ServerClock
import app.history2.PlaybackController
import app.history4.HistoryButtonType

class SeekBarListener
    : SeekBar.OnSeekBarChangeListener {
    private var owner: ChatController? = null

    @Override
    public override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Nothing is shown when history is off or there is no duration view.
        if (this.owner!!.historyEnabled && this.owner!!.durationView != null) {
            val curPlayer: PlaybackController? = if (this.owner!!.mode === HistoryButtonType.NONE) this.owner?.primaryPlayer else this.owner?.secondaryPlayer
            if (curPlayer != null && curPlayer.hasItem()) {
                // Multiplying as Long keeps the product from overflowing Int; progress 250 of size
                // 8000 gives 250 * 8000 / 1000 = 2000.
                val position = (progress.toLong() * curPlayer.size / 1000).toInt()
                val textView = this.owner?.durationView
                if (textView != null) {
                    textView.text = ServerClock.formatDuration(position, true)
                }
                val textView2 = this.owner!!.durationView
                if (textView2 != null) {
                    textView2.isSelected = true
                }
            }
        }
    }

    @Override
    public override fun onStartTrackingTouch(seekBar: SeekBar) {
        this.owner?.isSeeking = true
    }

    @Override
    public override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (!this.owner!!.isTracking()) {
            val curPlayer: PlaybackController? = if (this.owner!!.mode === HistoryButtonType.NONE) this.owner?.primaryPlayer else this.owner?.secondaryPlayer
            if (curPlayer != null && curPlayer.hasItem()) {
                val mid = (seekBar.getProgress().toLong() * curPlayer.size / 1000).toInt()
                curPlayer.seekToChunk(mid)
            }
        }
        // Cleared whether or not a seek was issued, and only then is playback state refreshed.
        this.owner!!.isSeeking = false
        this.owner!!.refreshPlaybackState()
    }

    internal constructor(
        owner: ChatController
    ) : super() {
        this.owner = owner
    }

}
