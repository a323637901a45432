/*
 * Receives a generated invite short link. While the activity is still alive, it runs
 * AddressBookUpdate on that activity's UI thread with the stored lists, contact and listener.
 */
package com.seldezo.ui

import android.app.Activity
import app.util2.SortedObjectList
import app.contacts.Contact as AddressBookContact
import com.seldezo.client.dynamiclinks.DynamicLinkCallback
import java.lang.ref.WeakReference

class LinkCreatedCallback(
    private val activityRef: WeakReference<Activity>,
    private val controller: AddressBookSearchController,
    private val sourceName: String?,
    private val list1: SortedObjectList?,
    private val list2: SortedObjectList?,
    private val contact: AddressBookContact,
    private val updateListener: AddressBookSearchController.Listener
) : DynamicLinkCallback {
    override fun onLinkGenerated(shortLink: String?) {
        // If the activity has been collected, the link is dropped without any update.
        activityRef.get()?.runOnUiThread(
            AddressBookUpdate(
                activityRef as WeakReference<Any?>, controller, sourceName, list1, list2,
                shortLink, contact, updateListener)
        )
    }
}
