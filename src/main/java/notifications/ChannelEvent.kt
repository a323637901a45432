package notifications

import app.contacts.model.Contact
import app.contacts.model.ContactNames
import events.Event

/**
 * Event 7: something changed on the named channel.
 */
class ChannelEvent(private val channelName: String?) : Event(7) {
    fun concerns(channel: Contact): Boolean = ContactNames.namesEqual(channelName, channel.getName())
}
