/*
 * Gives the contact list for an account and hears of contact updates.
 */
package app.contacts.model

import accounts.Account2

interface ContactListView {
    fun onContactUpdated(userName: String?, networkUrl: String?)
    fun getContactList(account: Account2?): ContactList
    val count: Int
}
