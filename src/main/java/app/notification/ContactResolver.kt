/*
 * Produces the NamedItem labels shown in notifications. createItem decides between showing the
 * message text itself and a label for its author. createNamedItem picks a label by the kind of the
 * message's contact, and falls back to the raw contact name. Both paths share one rule: text
 * replaces the label only when the new-conversation setting is on and the sender is flagged. The
 * account and contact list are fetched from their providers on every call, not cached.
 */
package app.notification

import accounts.Account2
import app.channel.AdhocChat
import app.channel.Channel2
import app.channel.ChatUser
import app.chat.StaticDisplayText
import app.contacts.model.ContactList
import app.contacts.model.ContactTagged
import app.message.BaseMessage
import app.message.HistoryItem
import app.message.ConversationFactory
import app.settings2.AppSettings
import app.ui.AdhocNameProvider
import app.ui.DisplayNames
import app.ui.NamedItem
import javax.inject.Provider

class ContactResolver(
    private val accountProvider: Provider<Account2>,
    private val contactsProvider: Provider<ContactList>,
    private val contactFactory: DisplayNames,
    private val settings: AppSettings
) : ConversationFactory {

    override fun createItem(message: BaseMessage?, inForeground: Boolean): NamedItem? {
        if (message == null) return null
        val channelUser = message.authorChannelUser
        // Without an author, only foreground messages go on, and they can yield only the text
        // item.
        if (channelUser == null && !inForeground) return null

        val text = (message as? HistoryItem)?.text
        // Example: a non-empty text in the foreground gives showAlert true. In the background it
        // is true only if the setting is on and the author's channel is found and flagged. Empty
        // or non-HistoryItem text is always false.
        val showAlert = if (!text.isNullOrEmpty()) {
            var show = inForeground
            if (!show && channelUser != null && settings.enableNewConversationNotificationsEntry().value) {
                // The channel is looked up by the author's name; a name with no channel gives no
                // alert.
                val channel = contactsProvider.get().getChannel(channelUser.getName())
                show = channel != null && channel.isFlagged()
            }
            show
        } else {
            false
        }

        // The text check comes first, so text wins over the author label; a foreground message
        // with no text and no author yields null.
        return when {
            showAlert -> StaticDisplayText(text)
            channelUser != null -> contactFactory.getChannelUserLabel(contactsProvider.get(), accountProvider.get(), channelUser, true)
            else -> null
        }
    }

    override fun createNamedItem(
        contactName: String,
        message: BaseMessage?,
        foreground: Boolean,
        previewMode: Boolean
    ): NamedItem {
        // In the foreground the given name is used as is, and the message is ignored.
        if (foreground) {
            return StaticDisplayText(contactName)
        }

        val contact = message?.contact
        // Contact-type checks come before the ad hoc id test on contactName. A null message gives
        // a null contact, so the choice then rests on contactName alone.
        return when {
            contact is ChatUser -> {
                val name = contact.name
                // A null name becomes an empty fallback, but since contact is non-null the label
                // still comes from the contact.
                buildContact(message, contact, name ?: "", previewMode)
            }
            contact is AdhocChat -> contactFactory.getAdhocLabel(contactsProvider.get(), accountProvider.get(), contact as ContactTagged)
            contact is Channel2 -> StaticDisplayText(contact.displayName)
            // The last branch passes no message and previewMode false, so buildContact always
            // returns a name label for it.
            AdhocChat.isAdhocId(contactName) -> AdhocNameProvider()
            else -> buildContact(null, null, contactName, false)
        }
    }

    /**
     * Returns the message text when [previewMode] is set and the sender is a flagged user
     * with the setting on; otherwise a label for [contact], or for [fallbackName] without one.
     */
    private fun buildContact(
        message: BaseMessage?,
        contact: ChatUser?,
        fallbackName: String,
        previewMode: Boolean
    ): NamedItem {
        // Every condition must hold; a message that is not a HistoryItem, or has null text,
        // disables the preview.
        val isFilteredPreview = previewMode && message != null && (message as? HistoryItem)?.text != null && contact != null &&
            contact.isFlagged && settings.enableNewConversationNotificationsEntry().value

        return if (isFilteredPreview) {
            StaticDisplayText((message as? HistoryItem)?.text)
        } else {
            val account = accountProvider.get()
            val contacts = contactsProvider.get()
            if (contact != null) {
                contactFactory.getContactLabel(contacts, account, contact, null, true)
            } else {
                contactFactory.getNameLabel(contacts, account, fallbackName, null, true)
            }
        }
    }
}
