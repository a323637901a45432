package client

import com.seldezo.ui.ChatController

/**
 * Applies a history panel's pending list update later, when posted. kind is the refresh reason
 * handed to ChatController.applyPendingRefresh.
 */
class DeferredUpdateRunnable(private val owner: ChatController, private val kind: Int) : Runnable {
    override fun run() {
        owner.applyPendingRefresh(kind)
    }
}
