/*
 * Resolves the labels that history rows show for names, calls, messages and invited users, on top
 * of ContactItemResolver's contact list, account, text source and callResolver. getPrimaryLabel is
 * the core. When config.recentCallsEnabled is on, flagged users are shown by nickname, location or
 * raw text; every other case falls back to the superclass. createCallItem builds on
 * getPrimaryLabel, and the remaining builders go through callResolver.getNameLabel.
 */
package app.history4

import accounts.Account2
import app.channel.ChatUser
import contacts.ContactList
import app.channel.HistoryItemDescription
import app.chat.StaticDisplayText
import app.contacts.model.Contact
import app.history2.BaseItem
import app.history2.CallHistoryEntry
import app.history2.ContactItemResolver
import app.history2.DownloadTask
import app.history2.MessageHistoryEntry
import app.history3.Message2
import app.language.TextFormatter
import app.settings2.ConfigAccess
import app.ui.DisplayNames
import app.ui.NamedItem
import app.ui.NamedItemImpl

class DisplayNameProviderImpl(
    contactList: ContactList,
    callLogSource: TextFormatter,
    account: Account2,
    callResolver: DisplayNames,
    private val config: ConfigAccess
) : ContactItemResolver(contactList, callLogSource, account, callResolver),
    DisplayNameProvider {

    /**
     * Returns null when textLines is null; otherwise it gives one entry per textLines entry.
     * textLines and bodyLines are read in parallel by index, and a missing or blank nickname
     * becomes null. For example, textLines ["a","b"] with bodyLines [" "] yields a null nickname
     * for both entries.
     */
    override fun buildItems(item: MessageHistoryEntry): List<NamedItem?>? {
        val historyEntries = item.textLines ?: return null

        val items: MutableList<NamedItem?> = ArrayList<NamedItem?>()
        historyEntries.forEachIndexed { i, username ->
            val nick = item.bodyLines?.getOrNull(i)?.ifBlank { null }
            val user = contactList.findUser(username)
            // A flagged user gets plain text of the nickname or the username, which bypasses
            // callResolver.
            if (user != null && user.isFlagged) {
                items.add(StaticDisplayText(nick ?: username))
            } else {
                items.add(callResolver.getNameLabel(contactList, account, username, nick, true))
            }
        }
        return items
    }

    override fun getPrimaryLabel(item: Message2, contact: Contact?): NamedItem {
        // when receiving a [Message2], either displays the name and/or
        // the location if the recent calls setting is enabled
        // and we can find the [ChatUser]
        // if not, default to regular name resolution
        val recentCallsEnabled = config.recentCallsEnabled.value
        var isTruncatedContact = false
        // Applies only to a live, authorless MessageHistoryEntry whose first textLines user is
        // flagged. It shows the first nickname, then the first username, then an empty string.
        if (recentCallsEnabled && item is MessageHistoryEntry) {
            if (item.isLive && item.author == null) {
                isTruncatedContact = contactList.findUser(item.textLines?.getOrNull(0))
                    ?.isFlagged == true
            }

            if (isTruncatedContact) {
                val nickname = item.bodyLines?.getOrNull(0)
                // if the nickname exists (not null or blank)
                return if (nickname.isNullOrBlank()) {
                    // fall back on [textLines], which holds the username
                    StaticDisplayText(item.textLines?.getOrNull(0) ?: "") }
                else StaticDisplayText(nickname)
            }
        }

        // Counts as flagged either a ChatUser contact that is flagged, or a sent item whose
        // author's user is flagged.
        if (config.recentCallsEnabled.value) {
            var isFlaggedUser = (contact as? ChatUser)?.isFlagged == true

            if (!isFlaggedUser) {
                isFlaggedUser =
                    (item.isSent() && contactList.findUser(item.author?.getName())?.isFlagged == true)
            }

            // resolve name based on location and/or name _only_ for recently called contact
            if (isFlaggedUser) {
                // A non-empty location wins; otherwise a sent item shows its author's name, and a
                // received one shows item.text.
                return (item.location ?: "").let {
                    // show location if there is one
                    if (it.isNotEmpty()) { StaticDisplayText(it) }
                    // if there's no location, show name
                    else if (item.isSent()) { StaticDisplayText(item.author?.getName()) }
                    else { StaticDisplayText(item.text) }
                }
            }
            // fall through to super.getPrimaryLabel if a name cannot be resolved
        }

        return super.getPrimaryLabel(item, contact)
    }

    override fun createCallItem(item: Message2, contact: Contact?): NamedItem {
        val byName = getPrimaryLabel(item, contact)
        // With no source, no caption, and no DownloadTask carrying a positive sequence, the plain
        // name is used, or "contacts_you" when the item is not live.
        if (item.source.isNullOrEmpty()
            && item.caption.isNullOrEmpty()
            && (item !is DownloadTask || item.sequence <= 0)
        ) {
            return if (!item.isLive) StaticDisplayText(
                callLogSource.lookupString("contacts_you")
            ) else byName
        }
        // When a source or sequence is present but the caption is null, the result is an empty
        // NamedItemImpl.
        val target = item.caption ?: return NamedItemImpl()
        return HistoryItemDescription(
            item,
            byName,
            callResolver.getNameLabel(contactList, account, target, null, true),
            callLogSource
        )
    }

    override fun createMessageItem(item: BaseItem): NamedItem {
        val caption = item.caption ?: return NamedItemImpl()
        // Only a CallHistoryEntry passes its location as the fourth getNameLabel argument; other
        // items pass null.
        return if (item is CallHistoryEntry) {
            callResolver.getNameLabel(contactList, account, caption, item.location, true)
        } else {
            callResolver.getNameLabel(contactList, account, caption, null, true)
        }
    }

    override fun createContactItem(item: BaseItem): NamedItem {
        // No author gives an empty NamedItemImpl. A null author name becomes "", and the author's
        // avatar goes in the fourth argument.
        val author = item.author ?: return NamedItemImpl()
        return callResolver.getNameLabel(
            contactList, account, author.getName() ?: "", author.avatar, true
        )
    }
}
