/*
 * Declares the account operations the UI layer relies on: listing and reading accounts and their
 * preferences, parsing both from JSON, applying customization, syncing and signing out.
 */
package app.ui

import accounts.Account2
import accounts.AccountPreferences
import org.json.JSONObject

interface AccountRepository {
    fun getAccounts(): Array<Account2>
    fun getCurrentAccount(): Account2?
    fun getSettings(account: Account2): AccountPreferences
    fun applyCustomization(account: Account2, settings: AccountPreferences, contacts: JSONObject?, adhocs: JSONObject?): Boolean
    fun parseSettings(json: JSONObject): AccountPreferences?
    fun sync(account: Account2, callback: (() -> Unit)?)
    fun syncAll(callback: (() -> Unit)?)
    fun parseAccount(json: JSONObject): Account2?
    fun signOut(account: Account2)
}
