package app.account

import accounts.Account2
import accounts.AccountBase
import accounts.AccountStore
import app.avatar.StoredItem
import app.chat.BooleanConfigEntry
import app.chat.IntConfigEntry
import app.chat.TextConfigEntry
import app.core2.AppState
import app.core2.DefaultSettings
import app.settings2.SettingEntry
import app.settings2.SettingsStore
import app.ui.AppGlobals
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accounts stored on this device (AppGlobals.session): kept as a JSON array under "accounts"
 * in the app's storage, with the id of the active one under "activeAccount". Its settings are
 * entries of the app's config: the history limit and retention are "historyRetention", auto delete
 * is "removeAccountOnExit".
 */
class AccountStoreImpl : AccountStore {
    private val accounts = ArrayList<Account2>()
    private var active: Account2? = null
    private val defaults = DefaultSettings()

    init {
        reload()
    }

    private val config: SettingsStore
        get() = AppState.getConfig() as SettingsStore

    override fun getUnreadCountSetting(): SettingEntry<Int> = IntConfigEntry(config, "accountUnreadCount", defaults)
    override fun getTotalSetting(): SettingEntry<Int> = IntConfigEntry(config, "historyVoiceSize", defaults)
    override fun getErrorSetting(): SettingEntry<Int> = IntConfigEntry(config, "historyRetention", defaults)
    override fun getCountSetting(): SettingEntry<Int> = IntConfigEntry(config, "accountCount", defaults)
    override fun getEnabledSetting(): SettingEntry<Boolean> = BooleanConfigEntry(config, "removeAccountOnExit", defaults)
    override fun getOnlineSetting(): SettingEntry<Boolean> = BooleanConfigEntry(config, "accountOnline", defaults)
    override fun getFlow(): SettingEntry<Boolean> = AppState.getConfig().historyDeletionDisabled()
    override fun getReadySetting(): SettingEntry<Int> = IntConfigEntry(config, "accountReady", defaults)
    override fun getPresenceSetting(): SettingEntry<Int> = IntConfigEntry(config, "accountPresence", defaults)
    override fun getStateSetting(): SettingEntry<Int> = IntConfigEntry(config, "historyImageSize", defaults)
    override fun getModeSetting(): SettingEntry<Int> = IntConfigEntry(config, "accountMode", defaults)
    override fun getNameSetting(): SettingEntry<String?> = TextConfigEntry(config, "accountName", defaults)
    override fun getRetentionSetting(): SettingEntry<Int> = IntConfigEntry(config, "historyRetention", defaults)

    @Synchronized
    override fun get(username: String?, networkUrl: String?): Account2? =
        accounts.firstOrNull { it.matchesServer(networkUrl, username) }

    /**
     * The account with this id, or the one the name (a push's account name) is linked to.
     */
    @Synchronized
    override fun get(deviceUniqueIdentifier: String?): Account2? =
        accounts.firstOrNull { it.getId() == deviceUniqueIdentifier || it.isLinkedTo(deviceUniqueIdentifier) }

    @Synchronized
    override fun reload() {
        val storage = AppState.getPersistentStorageFactory().get()
        accounts.clear()
        val array = try {
            JSONArray(storage.getSecret(KEY_ACCOUNTS).ifEmpty { "[]" })
        } catch (e: Exception) {
            AppGlobals.logSink.error("Stored accounts unreadable", e)
            JSONArray()
        }
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { loadAccount(it) }
        }
        val activeId = storage.getSecret(KEY_ACTIVE)
        active = accounts.firstOrNull { it.getId() == activeId }
    }

    @Synchronized
    override fun getDefaultInstance(): Account2? = active

    @Synchronized
    override fun getFallbackAccount(): Account2? = active ?: accounts.firstOrNull()

    /**
     * The account in use; EmptyAccount (not signed in) while there is none.
     */
    @Synchronized
    override fun getActiveAccount(): Account2 = active ?: EmptyAccount

    /**
     * The account becomes the one in use, stored in place of the one with the same name and
     * network; its preferences become AppState's.
     */
    @Synchronized
    override fun setActiveAccount(account: Account2) {
        if (replaceAccount(account) == null) {
            accounts.add(account)
        }
        active = account
        persist(System.currentTimeMillis())
        AppState.setChannelInfo(StoreModule.provideStore().getAccountPreferences(account))
    }

    @Synchronized
    override fun getStoredAccounts(): Array<Account2> = accounts.toTypedArray()

    override val count: Int
        @Synchronized get() = accounts.size

    @Synchronized
    override fun clear() {
        accounts.clear()
        active = null
        persist(System.currentTimeMillis())
    }

    override val isEmpty: Boolean
        @Synchronized get() = accounts.isEmpty()

    /**
     * Stores the account, in place of a stored one with the same name and network.
     */
    @Synchronized
    override fun add(account: Account2): Boolean {
        if (account.getDisplayName().isNullOrEmpty()) {
            return false
        }
        if (replaceAccount(account) == null) {
            accounts.add(account)
            persist(System.currentTimeMillis())
        }
        return true
    }

    @Synchronized
    override fun setCustomStatus(customStatus: String): Boolean {
        val account = active as? app.account.Account2 ?: return false
        return account.setCustomStatus(customStatus) && persist(System.currentTimeMillis())
    }

    @Synchronized
    override fun removeAccount(account: Account2): Boolean {
        val removed = accounts.removeAll { it.isRelatedTo(account) }
        if (removed) {
            if (active?.isRelatedTo(account) == true) {
                active = null
            }
            persist(System.currentTimeMillis())
        }
        return removed
    }

    @Synchronized
    override fun update(status: Int, solo: Boolean): Boolean {
        val account = active as? app.account.Account2 ?: return false
        return account.setStatusAndSolo(status, solo) && persist(System.currentTimeMillis())
    }

    @Synchronized
    override fun contains(account: Account2?): Boolean = accounts.any { it.isRelatedTo(account) }

    /**
     * The account's picture, acquired for the caller, who releases it.
     */
    override fun getAccountSettings(account: Account2?): AccountBase? = (account as? HistoryAccount)?.getConnection()

    /**
     * Puts the account in place of the stored one with the same name and network and returns
     * that one; null (nothing stored) when there was none.
     */
    @Synchronized
    override fun replaceAccount(account: Account2?): Account2? {
        val index = accounts.indexOfFirst { it.isRelatedTo(account) }
        if (account == null || index < 0) {
            return null
        }
        val old = accounts.set(index, account)
        if (active === old) {
            active = account
        }
        persist(System.currentTimeMillis())
        return old
    }

    @Synchronized
    override fun updateProfile(profile: StoredItem?): Boolean {
        val account = active as? app.account.Account2 ?: return false
        return account.setProfile(profile) && persist(System.currentTimeMillis())
    }

    /**
     * Writes the accounts and the active one's id to storage.
     */
    @Synchronized
    override fun persist(ts: Long): Boolean {
        val array = JSONArray()
        for (account in accounts) {
            array.put(account.toJson())
        }
        val storage = AppState.getPersistentStorageFactory().get()
        val activeId = active?.getId()
        if (activeId == null) {
            storage.remove(KEY_ACTIVE)
        } else {
            storage.putStringIfAbsent(KEY_ACTIVE, activeId)
        }
        return storage.putStringIfAbsent(KEY_ACCOUNTS, array.toString())
    }

    @Synchronized
    override fun getCurrentName(): String = active?.getDisplayName() ?: ""

    /**
     * Adds an account read from its JSON (Account2.toJson); JSON that doesn't load is skipped.
     */
    @Synchronized
    override fun loadAccount(obj: JSONObject?) {
        val account = HistoryAccount()
        if (obj != null && account.loadFromJson(obj, AppGlobals.customizations)) {
            accounts.add(account)
        }
    }

    companion object {
        private const val KEY_ACCOUNTS = "accounts"
        private const val KEY_ACTIVE = "activeAccount"
    }
}
