package app.account

import accounts.Account2
import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

/**
 * A setting kept with one account (storedValue, storeValue; subclasses hold the account); a value
 * under the same name in the account store overrides it while present, and locks it.
 */
abstract class AccountSetting<T>(
    override val name: String,
    protected val config: EntryStore,
    account: Account2
) : SettingEntry<T> {
    private val listeners = ArrayList<Action>()

    abstract val storedValue: T

    abstract fun storeValue(newValue: Any)

    open val configValue: T
        get() = config[name, defaultValue] ?: defaultValue

    override var value: T
        get() = if (config.contains(name)) configValue else storedValue
        set(newValue) {
            storeValue(newValue as Any)
            // A copy, so a listener may remove itself while being told.
            for (action in ArrayList(listeners)) action.run()
        }

    override val serverValue: T
        get() = configValue

    override val localValue: T
        get() = storedValue

    override fun reset() {
        value = defaultValue
    }

    override fun hasValue(): Boolean = true

    override fun isLocked(): Boolean = config.contains(name)

    override fun addListener(action: Action) {
        listeners.add(action)
    }

    override fun removeListener(action: Action) {
        listeners.remove(action)
    }

    override fun release() {
        listeners.clear()
    }

    override fun attach(settingsStore: SettingsStore) {
    }
}

/**
 * A yes/no account setting; its default comes from the store's defaults, false when none is set.
 */
abstract class BooleanAccountSetting(
    name: String,
    config: EntryStore,
    account: Account2
) : AccountSetting<Boolean>(name, config, account) {
    override val defaultValue: Boolean
        get() = config.values.getValue(name)?.getValue<Any>() as Boolean? ?: false
}
