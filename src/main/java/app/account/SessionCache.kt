package app.account

import app.core2.AppState
import accounts.Account2
import accounts.AccountManager2
import accounts.AccountPreferences
import app.ui.AppGlobals

class SessionCache : app.account.AccountSource {
    private val sessions: HashMap<String, AccountPreferences> = HashMap()

    /**
     * A null userName does nothing. Otherwise the cached preferences and the persisted settings
     * are both removed, so the next lookup reloads them from scratch.
     */
    override fun setCredentials(userName: String?, networkUrl: String?) {
        userName?.run {
            val id = app.account.Account2.makeId(this, networkUrl)
            synchronized(sessions) {
                sessions.remove(id)
            }
            val path = app.account.Account2.getSettingsPath(this, networkUrl)
            AppState.getPersistentStorageFactory().get().remove(path)
        }
    }

    override fun getAccountPreferences(account: Account2?): AccountPreferences {
        val name = account?.getDisplayName() ?: ""
        // A null account or an empty username maps to the "" key, so all such lookups share one
        // entry.
        val id = if (!name.isEmpty() && account != null) account.getId() else ""
        synchronized(sessions) {
            var list = sessions[id]
            // Creation and insertion happen under the lock, so concurrent callers for the same id
            // get the same instance.
            if (list == null) {
                list = AccountSettings(
                    AppGlobals.logSink,
                    AppState.getPersistentStorageFactory().get(),
                    AppState.getPowerManagerFactory().get()
                )
                list.loadAccount(name, account?.getCustomStatus())
                sessions[id] = list
            }
            return list
        }
    }

    override fun getCount(): Int {
        synchronized(sessions) {
            return sessions.size
        }
    }

    /**
     * A new identifier for an account signing in on this device: stored with the account
     * ("deviceUniqueIdentifier"), sent as its push name ("pn") and matched against a push's "pn"
     * (AccountStore.get), so each stored account has its own.
     */
    override fun getDeviceId(): String = java.util.UUID.randomUUID().toString()
}
