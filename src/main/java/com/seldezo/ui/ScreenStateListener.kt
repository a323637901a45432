/*
 * Relays PlaybackController events to a ChatController: it updates the host's playing state on the
 * calling thread and posts refreshRunnable or resetRunnable to the activity's UI thread. When the
 * host's mode is not NONE or it is forward, ready and stopped events take the reset path and leave
 * isPlaying as it was.
 */
package com.seldezo.ui

import app.history4.HistoryButtonType
import app.history2.BaseDownloadTask
import app.history2.PlaybackController

class ScreenStateListener internal constructor(internal val host: ChatController) : PlaybackController.Listener {
    override fun onItemSet(task: BaseDownloadTask?) {
        host.isPlaying = true
        host.playingTask = task
        host.parentActivity.runOnUiThread(host.refreshRunnable)
    }

    override fun onReady(task: BaseDownloadTask?) {
        val screenType = host.mode
        val isForward = host.isForward
        if (screenType != HistoryButtonType.NONE || isForward) {
            host.parentActivity.runOnUiThread(host.resetRunnable)
        } else {
            host.isPlaying = false
            host.parentActivity.runOnUiThread(host.refreshRunnable)
        }
    }

    /**
     * Pausing leaves isPlaying set and refreshes only in NONE mode.
     */
    override fun onPaused(task: BaseDownloadTask?) {
        if (host.mode == HistoryButtonType.NONE) {
            host.parentActivity.runOnUiThread(host.refreshRunnable)
        }
    }

    override fun onError(task: BaseDownloadTask?) {
        host.isPlaying = false
        host.parentActivity.runOnUiThread(host.refreshRunnable)
    }

    override fun onStopped(task: BaseDownloadTask?) {
        val screenType = host.mode
        val isForward = host.isForward
        if (screenType != HistoryButtonType.NONE || isForward) {
            // Unlike onReady, this path runs resetPlayback directly on the calling thread before
            // the reset is posted.
            host.resetPlayback()
            host.parentActivity.runOnUiThread(host.resetRunnable)
        } else {
            host.isPlaying = false
            host.parentActivity.runOnUiThread(host.refreshRunnable)
        }
    }

    override fun onSeekDone(task: BaseDownloadTask?) {
        // Do nothing
    }

    override fun onProgress(task: BaseDownloadTask?, status: Int) {
        // Do nothing
    }
}
