package com.seldezo.ui

internal class HistoryRefreshTask internal constructor(private val owner: HistoryDetailsPanel): Runnable {
    private fun updateDuration() = HistoryDetailsPanel.updateDuration(owner)

    // Implementation of java.lang.Runnable.

    override fun run() {
        updateDuration()
        if (HistoryDetailsPanel.isRefreshing(owner)) {
            // Repeats every 50 ms while refreshing and stops once refreshing ends or the list view
            // is null.
            owner.listView?.postDelayed(this, 50)
        }
    }
}
