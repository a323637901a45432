/*
 * Holds one history item's context from constructor values. locale is read from AppState on every
 * access, and isRecentlyCalled is recomputed on every read.
 */
package app.history4

import app.core2.AppState
import app.channel.ChatUser
import contacts.ContactList
import app.contacts.model.Contact
import app.history2.BaseItem
import app.history2.MessageHistoryEntry
import app.language.TextFormatter
import app.settings2.ConfigAccess

class ItemContextImpl(
    override val item: BaseItem,
    override val contact: Contact,
    override val displayNames: DisplayNameProvider,
    override val config: ConfigAccess,
    override val contactList: ContactList,
) : ItemContext {

    override val isRecentlyCalled: Boolean
        get() {
            // False when the setting is off or the item is not live. Received items check their
            // own contact, sent items check their author's user, and authorless sent items check
            // the first textLines user.
            return config.recentCallsEnabled.value &&
                if (item.isLive) {
                    if (!item.isSent) {
                        // received messages
                        contact.isRecentContact()
                    } else if (item.author != null) {
                        // look up the author's contact
                        contactList.findUser(item.author?.getName()).isRecentContact()
                    } else {
                        // no author -> look up the first of the text lines
                        (item as? MessageHistoryEntry)?.textLines?.let {
                            contactList.findUser(it.first()).isRecentContact()
                        } ?: false
                    }
                } else false
        }

    override val locale: TextFormatter
        get() = AppState.getLanguageManager()

    /**
     * Null or non-ChatUser contacts give false. A missing store counts as timestamp 0. The item
     * timestamp is divided by 1000 before the comparison: 5_000_000 becomes 5_000, so the store
     * timestamp must exceed 5_000.
     */
    private fun Contact?.isRecentContact(): Boolean {
        return (this as? ChatUser)?.let {
            val timestampMs = it.store?.timestamp ?: 0L
            it.isFlagged && timestampMs > (item.timestamp / 1000)
        } ?: false
    }
}
