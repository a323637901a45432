/*
 * Boolean account setting under key "enableSharedDeviceAccounts", defaulting to false; its stored
 * value is read live from the account's isActive() rather than the entry store.
 */
package account

import accounts.Account2
import app.account.BooleanAccountSetting
import app.account.EntryStore

class SharedDeviceAccountsSetting(store: EntryStore, private val account: Account2) : BooleanAccountSetting("enableSharedDeviceAccounts", store, account) {

    override val defaultValue: Boolean
        get() = false

    override val storedValue: Boolean
        get() = this.account.isActive()

    override fun storeValue(value: Any) {
        val newValue = value as Boolean
    }
}
