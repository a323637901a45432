package app.chat

import app.channel.AdhocChat
import events.ChannelEvents

/**
 * Callbacks for channel and adhoc chat events. Every parameter is nullable.
 */
interface ChannelListener {
    fun onAdhocAccepted(adhocChat: AdhocChat?, name: String?)

    fun onAdhocEventsReceived(events: ChannelEvents?, adhoc: AdhocChat?, usernames: Array<String>?)

    fun onAdhocUpdated(adhocChat: AdhocChat?)

    fun onEventsReceived(events: ChannelEvents?, usernames: Array<String>?, name: String?)
}
