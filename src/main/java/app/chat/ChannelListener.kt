/*
 * Callbacks for ad hoc chats that are accepted or updated, and for received events; every
 * parameter is nullable.
 */
package app.chat

import app.channel.AdhocChat

interface ChannelListener {
    fun onAdhocAccepted(adhocChat: AdhocChat?, name: String?)

    fun onAdhocEventsReceived(events: AdhocConversationHandler.Callback?, adhoc: AdhocChat?, usernames: Array<String>?)

    fun onAdhocUpdated(adhocChat: AdhocChat?)

    fun onEventsReceived(events: AdhocConversationHandler.Callback?, usernames: Array<String>?, name: String?)
}
