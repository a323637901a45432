package presence

import app.chat.DispatchRunnable3
import app.chat.SessionManager

/**
 * Posts a task to the backend.
 *
 * @property client The backend.
 *
 */
internal class ClientActionHandler(private val client: SessionManager) : ClientAction {
    override fun execute() {
        // The work is queued on the client rather than run on the caller's thread.
        client.postTask(DispatchRunnable3(client, 0))
    }
}
