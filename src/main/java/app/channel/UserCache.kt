/*
 * Caches one ContactList per account id in a map guarded by its own lock, loading each list from
 * the account's settings and extras on first request. A contact update evicts that account's entry
 * and deletes its stored contacts and adhoc data, so the next getContactList call for that account
 * reloads it.
 */
package app.channel

import accounts.Account2
import app.contacts.model.ContactListView
import contacts.ContactList
import app.core2.AppState

internal class UserCache : ContactListView {
    override fun onContactUpdated(userName: String?, networkUrl: String?) {
        if (userName == null) {
            return
        }

        synchronized(users) {
            users.remove(app.account.Account2.makeId(userName, networkUrl))
        }

        // Only the map is under the lock; the storage removals run after it is released.
        val st = AppState.getPersistentStorageFactory().get()
        st.remove(app.account.Account2.getContactsPath(userName, networkUrl))
        st.remove(app.account.Account2.getAdhocsPath(userName, networkUrl))
    }

    override val count: Int
        get() = synchronized(users) {
            users.size
        }

    override fun getContactList(account: Account2?): ContactList {
        val accountName = if (account != null) account.getDisplayName() else null
        // A null account, or one with an empty display name, maps to the shared empty-string key;
        // its list is cached without being loaded.
        val accountId = if (accountName != null && accountName.length > 0) {
            account?.getId() ?: ""
        } else {
            ""
        }

        synchronized(users) {
            var result = users[accountId]
            if (result == null) {
                result = ContactList()
                if (account != null && accountId.length > 0) {
                    val settingsJson = account.getSettings()
                    val extras = account.getExtras()
                    // Blocked accounts load with flag 1 and all others with flag 2.
                    val itemFlags = if (account.isBlocked()) 1 else 2
                    result.load(
                        settingsJson,
                        extras,
                        null,
                        account,
                        itemFlags,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                    )
                }

                users[accountId] = result
            }

            return result
        }
    }

    private val users: MutableMap<String, ContactList> = HashMap()
}
