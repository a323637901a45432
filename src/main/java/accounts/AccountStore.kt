/*
 * Declares a store of accounts with typed SettingEntry accessors for per-store values. Accounts
 * are looked up by username and network URL, or by one identifier. The store also tracks the
 * active account, adds, replaces and removes accounts, and reads or writes them as JSON. Most
 * mutators report their outcome through a Boolean.
 */
package accounts

import app.avatar.StoredItem
import org.json.JSONObject
import app.settings2.SettingEntry

interface AccountStore {

    fun getUnreadCountSetting(): SettingEntry<Int>
    fun getTotalSetting(): SettingEntry<Int>
    fun getErrorSetting(): SettingEntry<Int>
    fun getCountSetting(): SettingEntry<Int>
    fun getEnabledSetting(): SettingEntry<Boolean>
    fun getOnlineSetting(): SettingEntry<Boolean>
    /**
     * True while the account may not delete history items (the gallery hides its delete action).
     */
    fun getFlow(): SettingEntry<Boolean>
    fun getReadySetting(): SettingEntry<Int>
    fun getPresenceSetting(): SettingEntry<Int>
    fun getStateSetting(): SettingEntry<Int>
    fun getModeSetting(): SettingEntry<Int>
    fun getNameSetting(): SettingEntry<String?>
    /**
     * How long history is kept (HistoryRetentionPolicy's retention hours).
     */
    fun getRetentionSetting(): SettingEntry<Int>
    /**
     * Both keys are nullable, and so is the result; the overload below takes a single identifier
     * instead.
     */
    fun get(username: String?, networkUrl: String?): Account2?
    fun get(deviceUniqueIdentifier: String?): Account2?
    fun reload()
    /**
     * This and getFallbackAccount may return null, unlike getActiveAccount, whose return type is
     * non-null.
     */
    fun getDefaultInstance(): Account2?
    fun getFallbackAccount(): Account2?
    fun getActiveAccount(): Account2
    fun setActiveAccount(account: Account2)
    fun getStoredAccounts(): Array<Account2>
    /**
     * count and isEmpty are properties, so implementers supply them as val or with getters.
     */
    val count: Int
    fun clear()
    val isEmpty: Boolean
    fun add(account: Account2): Boolean

    fun setCustomStatus(customStatus: String): Boolean
    fun removeAccount(account: Account2): Boolean
    fun update(
        status: Int,
        solo: Boolean,
    ): Boolean

    fun contains(account: Account2?): Boolean
    fun getAccountSettings(account: Account2?): AccountBase?
    fun replaceAccount(account: Account2?): Account2?
    fun updateProfile(profile: StoredItem?): Boolean
    fun persist(ts: Long): Boolean
    fun getCurrentName(): String
    fun loadAccount(obj: JSONObject?)
}
