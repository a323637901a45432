package app.chat

import app.contacts.model.Contact
import ordering.Ordering

/**
 * Orders contacts only by getKey(), using Ordering.compare on the two keys.
 */
class ChannelComparator : Comparator<Contact> {
    override fun compare(
        o1: Contact,
        o2: Contact
    ): Int {
        return Ordering.compare(o1.getKey(), o2.getKey())
    }
}
