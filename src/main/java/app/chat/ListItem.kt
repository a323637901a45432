/*
 * Handles invitation callbacks for a session manager. It logs accepted invitations, opens linked
 * channels, and posts tasks for received channels, welcome text and code requests.
 */
package app.chat

import analytics.AnalyticsEvent
import analytics.ContactEvent
import accounts.AccountManager2
import app.invite.Channel
import app.invite.ChannelInfo
import app.ui.ScreenId

class ListItem(private val client: SessionManager) : Channel {

    override fun onInvitationAccepted(name: String, code: String) {
        val logger = AppServices.getLogger()
        // The event is marked new (1) only when the client is visible and the AccountManager2
        // count is exactly 1; otherwise it is 0.
        val isNewClientOnly = client.isVisible() &&
                (client.userState as AccountManager2).getCount() == 1
        val event = AnalyticsEvent("invitation_accepted")
        event.putValue("new", if (isNewClientOnly) 1 else 0)
        event.withFlags(16)
        logger.logEvent(ContactEvent(event))
    }

    override fun onLinkOpened(name: String) {
        val target = client.getConversation().getChannelByName(name)
        if (target != null) {
            client.canOpen(target, null, null, ScreenId.Link)
        }
    }

    override fun onChannelsReceived(channels: Array<ChannelInfo>, welcome: String?, locale: String?) {
        // The invitation task is posted only when the client is ready and at least one channel
        // arrived; the welcome step below runs either way.
        if (client.isReady() && channels.isNotEmpty()) {
            client.postTask(InvitationTask(client, channels))
        }
        if (welcome == null) {
            return
        }
        client.postTask(StartTask(client, welcome, locale))
    }

    override fun onCodeRequested(name: String, code: String) {
        client.postTask(TrustedUserTask(client, name, code, 0))
    }
}
