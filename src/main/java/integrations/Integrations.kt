package integrations

import app.chat.SendWorker

/**
 * The session's server-side registrations that an account component renews (a shift's end).
 */
interface Integrations {
    /**
     * A subscribe request for the signed-in account, not yet scheduled: post it to send it.
     */
    fun subscribe(sendKickSignature: Boolean, enableOffline: Boolean): SendWorker
}
