package app.chat

import app.contacts.model.Contact

/**
 * Orders contacts only by getKey(), comparing the two keys.
 */
class ChannelComparator : Comparator<Contact> {
    override fun compare(
        o1: Contact,
        o2: Contact
    ): Int {
        return compareValues(o1.getKey(), o2.getKey())
    }
}
