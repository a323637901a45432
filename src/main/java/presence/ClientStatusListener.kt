package presence

import app.chat.SessionManager

/**
 * Listens to status change events.
 *
 * @property client The backend, to update on status change.
 *
 */
internal class ClientStatusListener(private val client: SessionManager?) : StatusChangeListener {
    override fun onStatusChanged(status: Int, isSolo: Boolean) {
        // With a null client this does nothing. The pending status is applied on the client's task
        // queue after dispatch.
        client?.dispatchVersion(status, isSolo)
        client?.postTask { SessionManager.applyPendingStatus(client, false) }
    }
}
