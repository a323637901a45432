package com.seldezo.ui

import app.history2.BaseDownloadTask
import app.history2.PlaybackController

/**
 * Hears both history players of a ChatController. Player callbacks come from the audio thread, so
 * each one posts the bar's refresh to the UI thread; a clip that stopped lets the controller go on
 * to the next one.
 */
internal class PlayerListener(private val owner: ChatController) : PlaybackController.Listener {
    override fun onSeekDone(item: BaseDownloadTask?) = refresh()

    override fun onError(item: BaseDownloadTask?) = refresh()

    override fun onPaused(item: BaseDownloadTask?) = refresh()

    override fun onStopped(item: BaseDownloadTask?) = owner.onPlaybackComplete(true)

    override fun onReady(item: BaseDownloadTask?) = refresh()

    override fun onItemSet(item: BaseDownloadTask?) = refresh()

    // The seek bar follows progress through the controller's own progress runnable.
    override fun onProgress(item: BaseDownloadTask?, position: Int) {
    }

    private fun refresh() {
        owner.parentActivity.runOnUiThread { owner.refreshPlaybackState() }
    }
}
