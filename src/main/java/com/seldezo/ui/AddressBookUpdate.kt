/*
 * Runs as a one-shot task that completes an address-book invite for one contact. If the activity
 * behind the weak reference is gone it does nothing. Otherwise it posts the combined size of both
 * lists to the session, sends invites for the second list, flags the contact and asks the owning
 * controller to deselect it with the given listener.
 */
package com.seldezo.ui

import android.app.Activity
import analytics.ContactEvent
import app.chat.SessionManager
import app.contacts.Contact
import app.core2.AppState
import app.core2.ImageUtils
import app.util2.SortedObjectList
import java.lang.ref.WeakReference

class AddressBookUpdate(
    private val contextRef: WeakReference<Any?>,
    private val owner: AddressBookSearchController,
    private val name: String?,
    private val list1: SortedObjectList?,
    private val list2: SortedObjectList?,
    private val sourceName: String?,
    private val contact: Contact,
    private val updateListener: AddressBookSearchController.Listener,
) : Runnable {
    override fun run() {
        // Returns early once the referent has been collected, so nothing below runs and the
        // contact is neither flagged nor deselected.
        val context = contextRef.get() as Activity? ?: return
        if (!ImageUtils.isEmpty(name)) {
            // A null list counts as zero, so a list of 3 and a null list report 3.
            val count = (list1?.size ?: 0) + (list2?.size ?: 0)
            AppState.getClient()?.let { client ->
                client.postTask { SessionManager.reportAddressBookCount(client, name, count) }
            }
        }
        ShareHelper2.sendInvites(context, sourceName, list2, ContactEvent.Source.ADDRESS_BOOK)
        contact.isFlagged = true
        owner.deselectContact(contact, updateListener)
    }
}
