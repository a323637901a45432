/*
 * Declares how names are rendered for display. The format methods return nullable strings built
 * from a plain name, a contact or a channel user, some within a contact list and account. Most of
 * them take an optional fallbackName and a pronouns flag that defaults to true. The get*Label
 * methods return a NamedItem instead, and its label is derived from its text.
 */
package app.ui

import accounts.Account2
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.contacts.model.ContactTagged

interface DisplayNames {
    /**
     * The only formatter that needs nothing but a name, with no contact list or account.
     */
    fun formatName(name: String, fallbackName: String? = null, pronouns: Boolean = true): String?

    fun formatDisplayName(
        name: String,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): String?

    fun formatChannelUserName(
        contactList: ContactList,
        account: Account2,
        channelUser: ChannelUser,
        pronouns: Boolean = true
    ): String?

    fun formatNamedContact(
        contactList: ContactList,
        account: Account2,
        name: String,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): String?

    fun formatContactName(
        contact: Contact,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): String?

    fun formatAccountContactName(
        contactList: ContactList,
        account: Account2,
        contact: Contact,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): String?

    fun formatAccountName(
        contactList: ContactList,
        account: Account2,
        name: String,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): String?

    fun formatChannelUser(
        channelUser: ChannelUser,
        pronouns: Boolean = true
    ): String?

    /**
     * The subtitle a contact row takes from its linked channel user: formatChannelUser.
     */
    fun formatSubtitle(channelUser: ChannelUser, pronouns: Boolean): String? = formatChannelUser(channelUser, pronouns)

    /**
     * Like the other label methods, returns a NamedItem that is never null, although its text may
     * be.
     */
    fun getChannelUserLabel(
        contactList: ContactList,
        account: Account2,
        channelUser: ChannelUser,
        pronouns: Boolean = true
    ) : NamedItem

    /**
     * Takes the same parameters as formatAccountContactName, in the same order.
     */
    fun getContactLabel(
        contactList: ContactList,
        account: Account2,
        user: Contact,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): NamedItem

    /**
     * The only label method with neither a fallbackName nor a pronouns flag.
     */
    fun getAdhocLabel(
        contactList: ContactList,
        account: Account2,
        adhoc: ContactTagged
    ): NamedItem

    /**
     * Its parameters match formatNamedContact's.
     */
    fun getNameLabel(
        contactList: ContactList,
        account: Account2,
        name: String,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ): NamedItem

    /**
     * Its parameters match formatAccountName's.
     */
    fun getAccountNameLabel(
        contactList: ContactList,
        account: Account2,
        name: String,
        fallbackName: String? = null,
        pronouns: Boolean = true
    ) : NamedItem
}
