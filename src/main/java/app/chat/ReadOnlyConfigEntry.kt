/*
 * Base for settings that only the server sets. value reads the server value, localValue is the
 * default, and writes and reset are ignored. hasValue is always false, while listeners and lock
 * state go to the store.
 */
package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

abstract class ReadOnlyConfigEntry<T>(
    private val config: SettingsStore,
    override val name: String,
) : SettingEntry<T> {

    override var value: T
        get() = serverValue
        set(_) {}

    override val localValue: T
        get() = defaultValue

    override fun hasValue(): Boolean = false

    override fun release() {
        config.removeObservers(this)
    }

    override fun reset() {
        // no-op
    }

    override fun addListener(action: Action) {
        config.addObserver(this, action)
    }

    override fun removeListener(action: Action) {
        config.removeObserver(this, action)
    }

    override fun attach(settingsStore: SettingsStore) {
        // no-op
    }

    override fun isLocked(): Boolean = config.isSet(name)

    protected fun getConfig(): SettingsStore = config
}
