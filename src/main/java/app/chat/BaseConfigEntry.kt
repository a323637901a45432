/*
 * Base for setting entries stored under one name in a SettingsStore. Subclasses read and write
 * values through getConfig(), while presence, reset, lock state and listeners go straight to the
 * store.
 */
package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

abstract class BaseConfigEntry<T>(
    private val config: SettingsStore,
    override val name: String,
) : SettingEntry<T> {

    override fun hasValue(): Boolean = config.contains(name)

    override fun reset() {
        config.remove(name)
    }

    override fun isLocked(): Boolean = config.isSet(name)

    /**
     * Unregisters the observers tied to this entry in the store, whatever action each was added
     * with.
     */
    override fun release() {
        config.removeObservers(this)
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

    protected fun getConfig(): SettingsStore = config
}
