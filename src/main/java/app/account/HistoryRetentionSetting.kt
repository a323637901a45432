/*
 * Presents the account's history retention as a setting that a config entry or two linked boolean
 * settings can override, and that also works as an Action clearing that config entry.
 */
package app.account

import app.settings2.Action
import app.settings2.SettingEntry

class HistoryRetentionSetting(
    config: EntryStore,
    private val account: HistoryAccount,
    private val cloudSyncEnabled: SettingEntry<Boolean>,
    private val localBackupEnabled: SettingEntry<Boolean>
) : HistorySizeSetting("historyRetention", config, account), Action {

    // A value set in the config wins; otherwise -1 or -2 while the linked settings are on.
    override val value: Int
        get() = when {
            config.contains(name) -> configValue
            // Local backup is tested before cloud sync, so with both on the value is -1, not -2.
            localBackupEnabled.value -> -1
            cloudSyncEnabled.value -> -2
            else -> storedValue
        }

    override fun storeValue(newValue: Any) {
        account.setHistoryRetention((newValue as Number).toInt())
    }

    override val storedValue: Int
        get() = account.getHistoryRetention()

    override val configValue: Int
        get() = config.getInt(name, defaultValue) ?: defaultValue

    override fun setValue(newValue: Any) {
        val value = (newValue as Number).toInt()
        // An equal value skips the write and leaves any config entry in place.
        if (value != storedValue) {
            account.setHistoryRetention(value)
            config.remove(name)
        }
    }

    override fun onChanged() = Unit

    override val isDirty: Boolean
        get() = super.isDirty || cloudSyncEnabled.value || localBackupEnabled.value

    override fun run() {
        config.remove(name)
    }

    private var listenerCount = 0
    /**
     * Counted so both linked settings get this listener only on the first attach and lose it on
     * the last detach; attach and detach must be paired.
     */
    override fun attach() {
        listenerCount++
        if (listenerCount == 1) {
            cloudSyncEnabled.addListener(this)
            localBackupEnabled.addListener(this)
        }
    }

    override fun detach() {
        listenerCount--
        if (listenerCount == 0) {
            cloudSyncEnabled.removeListener(this)
            localBackupEnabled.removeListener(this)
        }
    }
}
