/*
 * Publishes a contact filter result and recent users to the controller and its listener, unless a
 * newer filter task has replaced the one that produced them.
 */
package com.seldezo.ui

import app.util2.SortedObjectList

class RecentUsersRunnable(
    val target: FilterContactsTask,
    val owner: AddressBookSearchController,
    val result: SortedObjectList,
    val recentUsers: SortedObjectList
) : Runnable {

    override fun run() {
        if (this.target == owner.filterTask) {
            owner.unfilteredContacts = this.result
            this.owner.filteredImported = this.recentUsers
            val listener = owner.listener.get()
            listener?.onContactsChanged(this.result, this.recentUsers)
        }
    }
}
