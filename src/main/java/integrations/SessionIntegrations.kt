package integrations

import app.chat.SendWorker
import app.chat.SessionManager
import app.chat.SubscribeTask

/**
 * Integrations of the client session: subscribe goes out as the account's "subscribe" command.
 */
class SessionIntegrations(private val client: SessionManager) : Integrations {
    override fun subscribe(sendKickSignature: Boolean, enableOffline: Boolean): SendWorker =
        SubscribeTask(client, client.accountId, client.versionName, null, sendKickSignature, enableOffline)
}
