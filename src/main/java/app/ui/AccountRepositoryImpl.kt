/*
 * Implements AccountRepository on top of AppState's client, the store module and global
 * customizations. Each call looks up the client again, so results reflect whatever client and user
 * state exist at call time.
 */
package app.ui

import app.core2.AppState
import accounts.Account2
import accounts.AccountPreferences
import app.account.AccountSettings
import app.account.HistoryAccount
import app.account.SessionCache
import app.account.StoreModule
import javax.inject.Inject
import org.json.JSONObject

/**
 * Reads live account state from AppState.getClient(); with no client, reads yield empty or
 * null.
 */
class AccountRepositoryImpl @Inject constructor() : AccountRepository {
    /**
     * Returns a copy of the stored accounts, or an empty array with no client or user state, so
     * callers cannot change the stored array.
     */
    override fun getAccounts(): Array<Account2> {
        val state = AppState.getClient()?.getUserState()
        return (state?.getStoredAccounts() ?: arrayOf<Account2>()).copyOf()
    }

    /**
     * Null unless a default instance exists and reports itself logged in.
     */
    override fun getCurrentAccount(): Account2? {
        val state = AppState.getClient()?.getUserState()
        return state?.getDefaultInstance()?.takeIf { it.isLoggedIn() }
    }

    override fun getSettings(account: Account2): AccountPreferences {
        // Assumes the provided store is a SessionCache; any other type throws ClassCastException.
        return (StoreModule.provideStore() as SessionCache).getAccountPreferences(account)
    }

    override fun applyCustomization(account: Account2, settings: AccountPreferences, contacts: JSONObject?, adhocs: JSONObject?): Boolean {
        val state = AppState.getClient()?.getUserState()

        // True only when replaceAccount returns null and add then returns true. With no user state
        // both checks fail, so nothing is loaded.
        return if (state?.replaceAccount(account) == null && state?.add(account) == true) {
            contacts?.let { account.loadFromJson(it) }
            adhocs?.let { account.restoreFromJson(it) }
            true
        } else {
            false
        }
    }

    /**
     * Always builds a fresh AccountSettings and applies the JSON to it, so this override never
     * returns null.
     */
    override fun parseSettings(json: JSONObject): AccountPreferences {
        val persistentStorage = AppState.getPersistentStorageFactory().get()
        val powerSyncController = AppState.getPowerManagerFactory().get()
        val settings = AccountSettings(AppGlobals.logSink, persistentStorage, powerSyncController)
        return settings.also { it.applyJson(json) }
    }

    override fun sync(account: Account2, callback: (() -> Unit)?) {
        val client = AppState.getClient()
        // With no client the callback runs at once; otherwise it runs inside the block given to
        // runOnUser.
        if (client == null) {
            callback?.invoke()
        } else {
            client.runOnUser(account) {
                callback?.invoke()
            }
        }
    }

    override fun syncAll(callback: (() -> Unit)?) {
        val client = AppState.getClient()
        if (client == null) {
            callback?.invoke()
        } else {
            client.runOnUser(client.getCurrentUser()) {
                // Clears the whole user state inside the current user's block, before the
                // callback.
                client.getUserState()?.clear()
                callback?.invoke()
            }
        }
    }

    override fun parseAccount(json: JSONObject): Account2? {
        val customizations = AppGlobals.customizations

        // Returns the new HistoryAccount only when loadFromJson reports success; otherwise null.
        return HistoryAccount().takeIf {
            it.loadFromJson(json, customizations)
        }
    }

    override fun signOut(account: Account2) {
        val client = AppState.getClient()
        val userState = client?.getUserState()

        // Does nothing without a client or user state, or when the account is not already
        // contained.
        if (userState != null && userState.contains(account)) {
            userState.add(account)
        }
    }
}
