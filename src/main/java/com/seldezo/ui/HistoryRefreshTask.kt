package com.seldezo.ui

internal class HistoryRefreshTask internal constructor(private val owner: ChatController): Runnable {
    private fun updateDuration() = ChatController.updateDuration(owner)

    // Implementation of java.lang.Runnable.

    override fun run() {
        updateDuration()
        if (ChatController.isRefreshing(owner)) {
            // Repeats every 50 ms while refreshing and stops once refreshing ends or the list view
            // is null.
            owner.listView?.postDelayed(this, 50)
        }
    }
}
