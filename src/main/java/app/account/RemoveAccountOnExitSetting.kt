/*
 * Backs the removeAccountOnExit boolean with the Account2: writes call setFavorite and reads
 * return isConnected.
 */
package app.account

import accounts.Account2

class RemoveAccountOnExitSetting(
    config: EntryStore,
    private val account: Account2
) : BooleanAccountSetting("removeAccountOnExit", config, account) {

    override fun storeValue(newValue: Any) {
        account.setFavorite(newValue as Boolean)
    }

    override val storedValue: Boolean
        get() = account.isConnected()
}
