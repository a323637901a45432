package app.history2

import accounts.Account2
import app.channel.AdhocChat
import app.channel.ChatUser
import contacts.ContactList
import app.chat.StaticDisplayText
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.history3.Message2
import app.language.TextFormatter
import app.ui.DisplayNames
import app.ui.ItemNameResolver
import app.ui.NamedItem
import app.ui.NamedItemImpl

open class ContactItemResolver(protected val contactList: ContactList, protected val callLogSource: TextFormatter, protected val account: Account2, protected val callResolver: DisplayNames) : ItemNameResolver {
    override fun getPrimaryLabel(item: Message2, contact: Contact?): NamedItem {
        // Received: isLive for alerts and images, isIncomingMessage for texts and places, and a
        // received voice message is a RateState.
        val received = item.isLive || item.isIncomingMessage || item is RateState
        // The user's own items use the account's own display name. A received one in a channel or
        // group (isSent: its conversation is one) uses the author, or an empty NamedItemImpl when
        // it is missing or unresolved; one from a user, the user.
        if (item.isSent() || !received) {
            if (!received) {
                return this.callResolver.getNameLabel(this.contactList, this.account, this.account.getDisplayName() ?: "", null, true)
            }
            val sender: ChannelUser? = item.author
            return if (sender == null) NamedItemImpl() else (this.callResolver.getChannelUserLabel(this.contactList, this.account, sender, true) ?: NamedItemImpl())
        }
        // Without a contact, the name stored on the item is used, or "".
        if (contact == null) {
            return this.callResolver.getNameLabel(this.contactList, this.account, item.text ?: "", null, true)
        }
        return this.callResolver.getContactLabel(this.contactList, this.account, contact, null, true)
    }

    final override fun getSecondaryLabel(item: Message2, contact: Contact?): NamedItem {
        if (contact == null) {
            return StaticDisplayText(null)
        }
        // ChatUser contacts get the same label as the primary one.
        if (contact is ChatUser) {
            return this.getPrimaryLabel(item, contact)
        }
        if (contact is AdhocChat) return this.callResolver.getAdhocLabel(this.contactList, this.account, contact)
        // Any other contact shows its key as static text.
        return StaticDisplayText(contact.getKey())
    }
}
