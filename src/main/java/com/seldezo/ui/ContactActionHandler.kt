/*
 * Supplies the contact lists and the open action for an address-book search tied to an optional
 * channel. Both loaders start from buildContactItems, which turns conversation entries into
 * contacts when they are not yet users of the channel. They then append either chat-merged
 * contacts or address-book entries. openContact either asks the client to update the channel with
 * the contact's family names, or sends invitations to its other contacts and phone numbers.
 */
package com.seldezo.ui

import app.addressbook.AddressBookProvider
import app.channel.Channel2
import app.channel.ChatEntry
import app.chat.ChatProvider
import app.chat.SessionManager
import app.contacts.Contact
import app.core2.AppState
import app.core2.ArrayList2
import app.util2.SortedObjectList
import com.seldezo.client.dynamiclinks.DynamicLinkTarget

class ContactActionHandler(private val channel: Channel2?) : AddressBookSearchController() {

    override fun loadContacts(): SortedObjectList {
        val list = buildContactItems()
        val cu = Contact.mergeContacts(ChatProvider.getChat(), ArrayList2(), null)
        (list as ArrayList2).addAllFrom(cu)
        return list
    }

    override fun loadImportedContacts(): SortedObjectList {
        val list = buildContactItems()
        val provider = AddressBookProvider()
        var cu = provider.entries
        (list as ArrayList2).addAllFrom(cu)
        return list
    }

    override fun openContact(activity: SeldezoActivityBase, contact: Contact, updateListener: Listener) {
        val client = AppState.getClient()
        val addUserEnabled: Boolean = AppState.getConfig().restrictAddContactsEntry().value

        // When the entry's value is false, the method goes on only for contacts whose latestName
        // is already a user in the client's conversation; a null client also stops here.
        if (!addUserEnabled) {
            if (client?.conversation?.findUser(contact.latestName) == null) {
                return
            }
        }

        val names1 = ArrayList2(contact)
        val family = ArrayList2()
        val contacts = ArrayList2()
        val phoneNumbers = ArrayList2()
        Contact.partitionNames(names1, family, contacts, phoneNumbers)
        // Family names take priority: once any are found, the contact is flagged and deselected,
        // and its contacts and phone numbers are not invited.
        if (family.isNotEmpty()) {
            val client1 = AppState.getClient()
            if (client1 != null) {
                val channel1 = channel
                client1.postTask { SessionManager.requestChannelUpdates(client1, channel1, family) }
            }
            contact.isFlagged = true
            deselectContact(contact, updateListener)
            return
        }

        if (contacts.isNotEmpty() || phoneNumbers.isNotEmpty()) {
            val callback = createInviteLinkCallback(activity, contact, updateListener, DynamicLinkTarget.CHANNEL, channel?.store)
            val tags = ArrayList2()
            tags.add(channel)
            callback.sendInvitations(AppState.getClient()?.accountId, phoneNumbers, contacts, tags)
        }
    }

    private fun buildContactItems(): SortedObjectList {
        val client = AppState.getClient()
        val entries = client?.conversation?.contactSnapshot
        // Each kept entry gets a timed name from a counter that starts at Long.MAX_VALUE and drops
        // by one, so the first gets MAX_VALUE and the second MAX_VALUE minus one.
        var id: Long = Long.MAX_VALUE
        val store = channel?.userStore

        val list = ArrayList2()
        if (entries != null) {
            for (i in 0 until entries.size) {
                val entry = entries[i] as ChatEntry
                // Only entries of kind 0 that are not locked, and whose name the channel's
                // userStore does not already hold, become contacts.
                if ((entry.kind != 0 || entry.isLocked)) {
                    continue
                }

                val name = entry.name
                if (store != null) {
                    if (store.findUser(name) != null) {
                        continue
                    }
                }

                val contact = Contact(entry.id, entry.key, null,  null, 0)
                contact.addTimedName(entry.name, id--)
                list.add(contact)
            }

            list.sortWith(Contact.sortComparator())
        }

        return list
    }
}
