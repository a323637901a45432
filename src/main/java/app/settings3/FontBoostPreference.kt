/*
 * Int setting under the key fontBoost that a server-side SettingsStore can override. Until attach
 * supplies the store, it acts as a plain local preference. Once the store holds the key, value
 * reads the server copy instead. attach also registers this binding as an observer of the store,
 * and run passes store changes on to its own listeners.
 */
package app.settings3

import app.settings2.Action
import app.settings2.SettingSource
import app.settings2.SettingsStore

class FontBoostPreference: PreferenceBinding<Int>(), Action {

    override fun release() {
        // Observers of this setting are never cleared.
    }

    override fun run() {
        notifyObservers()
    }

    override val defaultValue: Int
        get() = 0

    override val name: String
        get() = key

    override val serverValue: Int
        get() {
            return config?.getInt(key, 0, SettingSource.SERVER) ?: 0
        }

    override val localValue: Int
        get() {
            return preferences?.getInt2(key, 0) ?: 0
        }

    override var value: Int
        get() {
            // Example: local 2, and the server sets 1, so value reads 1. Without a store, or with
            // the key unset, the local copy wins.
            return if (isLocked()) {
                serverValue
            } else {
                localValue
            }
        }
        set(value) {
            val local = localValue
            // Compared with the local copy, not with value, so a write while locked still persists
            // and notifies when it differs locally.
            if (local != value) {
                preferences?.putInt(key, value)
                notifyObservers()
            }
        }

    override fun attach(settingsStore: SettingsStore) {
        this.config = settingsStore
        settingsStore.addObserver(this, this)
        // If the server already set the key, listeners hear at once that the effective value may
        // have changed.
        if (isLocked()) {
            notifyObservers()
        }
    }

    override fun isLocked(): Boolean {
        return config?.isSet(key) ?: false
    }

    private var config: SettingsStore? = null
    private val key = "fontBoost"
}
