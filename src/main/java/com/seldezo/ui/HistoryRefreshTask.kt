package com.seldezo.ui

internal class HistoryRefreshTask internal constructor(private val owner: ChatController): Runnable {
    private fun updateDuration() = owner.updateSeekProgress()

    // Implementation of java.lang.Runnable.

    override fun run() {
        updateDuration()
        if (owner.isPlaying) {
            // Repeats every 50 ms while playing and stops once playback ends or the list view is
            // null.
            owner.listView?.postDelayed(this, 50)
        }
    }
}
