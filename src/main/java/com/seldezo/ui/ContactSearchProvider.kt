/*
 * Supplies the address book search with contacts and handles tapping one. A contact with timed
 * names gets them imported through the client, and any other contact is sent invitations under the
 * current user's profile.
 */
package com.seldezo.ui

import accounts.Account2
import app.addressbook.AddressBookProvider
import app.contacts.Contact
import app.core2.AppState
import app.core2.ArrayList2
import app.util2.SortedObjectList
import com.seldezo.client.dynamiclinks.DynamicLinkTarget

class ContactSearchProvider() : AddressBookSearchController() {
    protected override fun loadContacts(): SortedObjectList {
        // Contact.mergeContacts gets the client, which may be null, and an empty list.
        val seldezo = ArrayList2()
        return Contact.mergeContacts(AppState.getClient(), seldezo, null)
    }

    override fun openContact(activity: SeldezoActivityBase, contact: Contact, updateListener: Listener) {
        if (contact.hasTimedNames()) {
            val client = AppState.getClient()
            if (client != null) {
                val list = ArrayList2(contact)
                // The import runs on the client's task queue, not the caller's thread; without a
                // client nothing is imported, but the contact is still flagged and deselected.
                client.postTask { client.requestImportTimedNames(list) }
            }

            contact.isFlagged = true
            deselectContact(contact, updateListener)
        } else {
            val target = DynamicLinkTarget.USER
            val client = AppState.getClient()
            val currentUser = client?.currentUser
            val sender = createInviteLinkCallback(activity,
                contact,
                updateListener,
                target,
                if (currentUser != null)
                    (currentUser as Account2).getProfile()
                else
                null)
            val list = ArrayList2()
            val otherList = ArrayList2()
            // partitionNames fills otherList and list from the one contact, and sendInvitations
            // takes them as list then otherList; a null client gives a null account id.
            Contact.partitionNames(ArrayList2(contact), null, otherList, list)
            sender.sendInvitations(AppState.getClient()?.getAccountId(), list, otherList, null)
        }
    }

    protected override fun loadImportedContacts(): SortedObjectList {
        return AddressBookProvider().entries
    }
}
