package account

import accounts.Account2
import app.account.BooleanAccountSetting
import app.account.EntryStore

/**
 * Stored under key "enableSharedDeviceAccounts". Reads return account.isActive(), and the default
 * is false.
 */
class SharedDeviceAccountsSetting(store: EntryStore, account: Account2) : BooleanAccountSetting("enableSharedDeviceAccounts", store, account) {

    override fun getDefaultValue(): Any? {
        return false
    }

    override fun getValue2(): Any? {
        return this.account.isActive()
    }

    override fun setValue2(value: Any) {
        // A non-Boolean value throws ClassCastException.
        val newValue = value as Boolean
    }
}
