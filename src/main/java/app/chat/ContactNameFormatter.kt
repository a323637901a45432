/*
 * Builds display names for contacts, channel users, ad hoc groups and plain names. Public methods
 * either take a contact list and account, or use the current account from accountProvider with its
 * server as the list. They then hand off to a private resolver: formatAdhocName for groups, or a
 * chain in which resolveChannelUserName can defer to resolveContactName, which can defer to
 * resolveNameFromList. Along the chain the first non-blank alias, profile hash, user name or
 * directory hash wins, and a name equal to the account's own goes to getFallbackName. The last
 * resort is fallbackName or the raw name, and the NamedItem labels resolve again on every read of
 * text.
 */
package app.chat

import accounts.Account2
import app.avatar.AvatarFactory
import app.avatar.StoredItem
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.contacts.model.ContactNames
import app.contacts.model.ContactTagged
import app.contacts.model.FlaggedContact
import app.language.TextFormatter
import app.ui.DisplayNames
import app.ui.NamedItem
import javax.inject.Provider
import java.text.NumberFormat

class ContactNameFormatter(
    private val accountProvider: Provider<Account2>,
    private val languageManagerProvider: Provider<TextFormatter>,
    private val directoryProvider: Provider<AvatarFactory>
) : DisplayNames {

    /**
     * Used when a name refers to the account itself. With pronouns this is the localized "you"
     * string. Otherwise a blocked, inactive account shows its list address, then the profile
     * alias, then the account display name. Each is trimmed and skipped when blank.
     */
    private fun getFallbackName(contactList: ContactList, account: Account2, pronouns: Boolean): String? {
        if (pronouns)
            return getLanguageManager().lookupString("contacts_you")
        if (account.isBlocked() && !account.isActive()) {
            val address: String? = contactList.getAddress()
            val trimmed = address?.trim()
            if (!trimmed.isNullOrEmpty())
                return trimmed.toString()
        }
        var name: String? = account.getProfile().getHash()
        val trimmed = name?.trim()
        if (!trimmed.isNullOrEmpty())
            return trimmed.toString()
        return account.getDisplayName()?.trim()?.toString()
    }

    /**
     * Names an ad hoc group. Its alias wins if set; otherwise the resolved names of its tags,
     * minus the account's own, are joined with commas, or the localized "you" string is used when
     * tags is null. A " +N" suffix follows, where N is the user count minus the listed names minus
     * one. For 5 users and 2 listed names that gives " +2", and null tags with 3 users gives "you
     * +2". An empty result becomes the default group name.
     */
    private fun formatAdhocName(contactList: ContactList, account: Account2, adhoc: ContactTagged): String? {
        val name: String? = adhoc.alias
        if (!name.isNullOrEmpty())
            return name
        var result: String?
        var listedCount: Int
        val tags: List<String>? = adhoc.tags
        if (tags != null) {
            listedCount = 0
            val names = StringBuilder()
            val iterator: Iterator<String> = tags.iterator()
            while (iterator.hasNext()) {
                val tag: String = iterator.next()
                if (!ContactNames.namesEqual(tag, account.getDisplayName())) {
                    // A tag that resolves to null becomes an empty name, which still counts as
                    // listed and still gets a separator.
                    var resolvedName: String = resolveNameFromList(contactList, account, tag, null, false) ?: ""
                    // The limit reserves two characters for a separator even before the first
                    // name. The loop stops at the first name that does not fit rather than trying
                    // shorter ones. For example, after "Ann" and "Bob" the builder holds 8
                    // characters, so a 21-character third name stops the loop because 8 + 21 + 2
                    // is 31.
                    if (names.length + resolvedName.length + 2 > 30)
                        break
                    listedCount++
                    if (names.length > 0)
                        names.append(", ")
                    names.append(resolvedName)
                }
            }
            result = names.toString()
        } else {
            listedCount = 0
            result = getLanguageManager().lookupString("contacts_you")
        }
        val count: Int = adhoc.getUsersCount()
        if (result!!.isNotEmpty() && listedCount + 1 < count)
            // NumberFormat.getInstance() uses the default locale, so a large remainder may gain
            // grouping separators.
            result += " +${NumberFormat.getInstance().format(count - listedCount - 1L)}"
        return if (result!!.isEmpty()) getLanguageManager().lookupString("adhoc_def_name") else result
    }

    /**
     * A channel user with a profile always takes that profile's avatar, even if it is null.
     * Otherwise, on a list that is not enabled, a name other than the account's own must match a
     * channel, or it comes back unchanged with fallbackName ignored. On an enabled list no channel
     * is looked up here, and the name goes on without a contact.
     */
    private fun resolveChannelUserName(contactList: ContactList, account: Account2, name: String, user: ChannelUser?, fallbackName: String?, pronouns: Boolean): String? {
        user?.profile?.let {
            return it.avatar
        }
        var contact: FlaggedContact? = null
        if (!contactList.isEnabledList()) {
            if (!ContactNames.namesEqual(name, account.getDisplayName())) {
                contact = contactList.getChannel(name)
                if (contact == null)
                    return name
            }
        }
        return resolveContactName(contactList, account, name, contact, fallbackName, pronouns)
    }

    /**
     * With no contact this is a plain name lookup. A contact tagged with the account's display
     * name stands for the account itself and gets the fallback name.
     */
    private fun resolveContactName(contactList: ContactList, account: Account2, name: String, contact: Contact?, fallbackName: String?, pronouns: Boolean): String? {
        if (contact == null)
            return resolveNameFromList(contactList, account, name, fallbackName, pronouns)
        if (contact.hasTag(account.getDisplayName()))
            return getFallbackName(contactList, account, pronouns)
        // 0x4000 in the update flags skips the contact's own alias on enabled lists
        if (!contactList.isEnabledList() || (contact.getUpdated() and 16384) == 0L) {
            var alias: String? = contact.alias
            val trimmed = alias?.trim()
            if (!trimmed.isNullOrEmpty())
                return trimmed.toString()
            // On enabled lists, the user name registered under this name is the next choice after
            // a blank alias.
            if (contactList.isEnabledList()) {
                contactList.getUser(name)?.getUsername()?.let {
                    val trimmedUsername = it.trim()
                    if (!trimmedUsername.isNullOrEmpty())
                        return trimmedUsername.toString()
                }
            }
        }
        // On a list that is not enabled, an unselected contact skips its profile and is resolved
        // again by its own name through the channel map.
        if (!contactList.isEnabledList() && !contact.isSelected())
            return resolveNameFromList(contactList, account, contact.getName(), fallbackName, pronouns)
        val profileInfo: StoredItem? = contact.getProfileInfo()
        profileInfo?.getHash()?.let {
            val trimmedHash = it.trim()
            if (!trimmedHash.isNullOrEmpty())
                return trimmedHash.toString()
        }
        // Reached by flagged contacts on enabled lists, whose alias the check above skipped. Their
        // alias is still used, but only after the profile hash.
        val alias: String? = contact.alias
        val trimmedAlias = alias?.trim()
        if (!trimmedAlias.isNullOrEmpty())
            return trimmedAlias.toString()
        return resolveNameFromList(contactList, account, contact.getName(), fallbackName, pronouns)
    }

    /**
     * A null or empty name gives null, and the account's own name goes to getFallbackName. A
     * matching channel contact tries alias, profile hash, then alias, as in resolveContactName.
     * Enabled lists then try the directory and the user name. Last comes the trimmed fallbackName
     * if it is not blank, else the name unchanged, so a fallbackName of " " yields the name
     * itself.
     */
    private fun resolveNameFromList(contactList: ContactList, account: Account2, name: String?, fallbackName: String?, pronouns: Boolean): String? {
        val someName: String = name ?: return null
        if (someName.isEmpty())
            return null
        if (ContactNames.namesEqual(someName, account.getDisplayName()))
            return getFallbackName(contactList, account, pronouns)
        val contact: FlaggedContact? = contactList.getChannel(someName)
        if (contact != null) {
            if (!contactList.isEnabledList() || (contact.getUpdated() and 16384) == 0L) {
                val alias: String? = contact.alias
                val trimmed = alias?.trim()
                if (!trimmed.isNullOrEmpty())
                    return trimmed.toString()
            }
            val profileInfo: StoredItem? = contact.getProfileInfo()
            profileInfo?.getHash()?.let {
                val trimmedHash = it.trim()
                if (!trimmedHash.isNullOrEmpty())
                    return trimmedHash.toString()
            }
            val alias: String? = contact.alias
            val trimmedAlias = alias?.trim()
            if (!trimmedAlias.isNullOrEmpty())
                return trimmedAlias.toString()
        }
        if (contactList.isEnabledList()) {
            if (contact == null) {
                // Asked only when no channel matched. The directory item built for the name
                // supplies its hash, untrimmed, when that hash is non-empty; a null provider
                // result, item or hash skips this step.
                directoryProvider.get()?.let { directory ->
                    directory.create(someName, account.getCustomStatus(), 0)?.getHash()?.takeIf { it.isNotEmpty() }?.let {
                        return it
                    }
                }
            }
            contactList.getUser(someName)?.getUsername()?.let {
                val trimmedUsername = it.trim()
                if (!trimmedUsername.isNullOrEmpty())
                    return trimmedUsername.toString()
            }
        }
        return fallbackName?.trim()?.takeIf { it.isNotEmpty() } ?: someName
    }

    override fun formatContactName(contact: Contact, fallbackName: String?, pronouns: Boolean): String? {
        // The current account's server serves as the contact list.
        val acc = accountProvider.get()
        return formatAccountContactName(acc.getServer(), acc, contact, fallbackName, pronouns)
    }

    override fun formatAccountContactName(contactList: ContactList, account: Account2, contact: Contact, fallbackName: String?, pronouns: Boolean): String? {
        // Any contact that is neither flagged nor tagged shows its key unformatted. An ad hoc group
        // (tagged) is a channel, which is flagged too: it is named as a group.
        return when (contact) {
            is ContactTagged -> formatAdhocName(contactList, account, contact)
            is FlaggedContact -> resolveContactName(contactList, account, contact.getName() ?: "", contact, fallbackName, pronouns)
            else -> contact.getKey()
        }
    }

    /**
     * Unlike formatDisplayName, which goes straight to the name lookup, this path returns the raw
     * name for an unknown channel on a list that is not enabled, without trying fallbackName.
     */
    override fun formatName(name: String, fallbackName: String?, pronouns: Boolean): String? {
        val acc = accountProvider.get()
        return resolveChannelUserName(acc.getServer(), acc, name, null as ChannelUser?, fallbackName, pronouns)
    }

    override fun formatDisplayName(name: String, fallbackName: String?, pronouns: Boolean): String? {
        val acc = accountProvider.get()
        return resolveContactName(acc.getServer(), acc, name, null as Contact?, fallbackName, pronouns)
    }

    /**
     * The channel user's avatar doubles as fallbackName. The label keeps the list, account and
     * user and resolves on each read of text, so its text follows later changes to them.
     */
    override fun getChannelUserLabel(contactList: ContactList, account: Account2, channelUser: ChannelUser, pronouns: Boolean): NamedItem {
        return object : NamedItem {
            override val text: CharSequence? get() {
                return resolveChannelUserName(contactList, account, channelUser.getName() ?: "", channelUser, channelUser.avatar, pronouns)
            }
        }
    }

    /**
     * Recomputes the group name on every read rather than caching it.
     */
    override fun getAdhocLabel(contactList: ContactList, account: Account2, adhoc: ContactTagged): NamedItem {
        return object : NamedItem {
            override val text: CharSequence? get() {
                return formatAdhocName(contactList, account, adhoc)
            }
        }
    }

    override fun getContactLabel(contactList: ContactList, account: Account2, user: Contact, fallbackName: String?, pronouns: Boolean): NamedItem {
        return object : NamedItem {
            override val text: CharSequence? get() {
                return resolveContactName(contactList, account, user.getName() ?: "", user, fallbackName, pronouns)
            }
        }
    }

    override fun getNameLabel(contactList: ContactList, account: Account2, name: String, fallbackName: String?, pronouns: Boolean): NamedItem {
        return object : NamedItem {
            override val text: CharSequence? get() {
                return resolveContactName(contactList, account, name, null as Contact?, fallbackName, pronouns)
            }
        }
    }

    override fun getAccountNameLabel(contactList: ContactList, account: Account2, name: String, fallbackName: String?, pronouns: Boolean): NamedItem {
        return object : NamedItem {
            override val text: CharSequence? get() {
                return resolveChannelUserName(contactList, account, name, null as ChannelUser?, fallbackName, pronouns)
            }
        }
    }

    override fun formatAccountName(contactList: ContactList, account: Account2, name: String, fallbackName: String?, pronouns: Boolean): String? {
        return resolveContactName(contactList, account, name, null as Contact?, fallbackName, pronouns)
    }

    /**
     * Same resolution as formatChannelUserName, applied to the current account and its server.
     */
    override fun formatChannelUser(channelUser: ChannelUser, pronouns: Boolean): String? {
        val acc: Account2 = accountProvider.get()
        return resolveChannelUserName(acc.getServer(), acc, channelUser.getName() ?: "", channelUser, channelUser.avatar, pronouns)
    }

    override fun formatChannelUserName(contactList: ContactList, account: Account2, channelUser: ChannelUser, pronouns: Boolean): String? {
        return resolveChannelUserName(contactList, account, channelUser.getName() ?: "", channelUser, channelUser.avatar, pronouns)
    }

    /**
     * Same path as formatName, but on the given list and account.
     */
    override fun formatNamedContact(contactList: ContactList, account: Account2, name: String, fallbackName: String?, pronouns: Boolean): String? {
        return resolveChannelUserName(contactList, account, name, null as ChannelUser?, fallbackName, pronouns)
    }

    private fun getLanguageManager(): TextFormatter {
        return languageManagerProvider.get()
    }
}
