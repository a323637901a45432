package notifications

import app.contacts.model.Contact
import events.Event

/**
 * Event 7 under the name the screens read it by: the app posts it as app.request.RecipientSet,
 * the contacts and channels a change concerns.
 */
abstract class ChannelEvent(code: Int) : Event(code) {
    abstract fun concerns(channel: Contact): Boolean
}
