/*
 * Base for settings backed by a local KeyValueStore. preferences stays null until
 * attachPreferences is called; before that, subclasses fall back to their defaults. Subclasses
 * write through preferences and call notifyObservers after a change. Listeners sit in a
 * lock-guarded list, reset is a fixed no-op, and the server store is ignored unless a subclass
 * overrides attach.
 */
package app.settings3

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore
import app.ui.KeyValueStore

abstract class PreferenceBinding<T>: SettingEntry<T> {

    final override fun reset() {}

    override fun attach(settingsStore: SettingsStore) {}

    var preferences: KeyValueStore? = null
        private set

    fun attachPreferences(preferences: KeyValueStore) {
        this.preferences = preferences
    }

    override fun hasValue(): Boolean {
        // Checks the store under name, which subclasses map to their own key; it is false when no
        // store is attached.
        return preferences?.hasKey(name) ?: false
    }

    override fun isLocked(): Boolean {
        return false
    }

    final override fun removeListener(action: Action) {
        synchronized(observers) {
            observers.remove(action)
        }
    }

    override fun release() {
        synchronized(observers) {
            observers.clear()
        }
    }

    final override fun addListener(action: Action) {
        synchronized(observers) {
            // A listener added twice is kept once.
            if (!observers.contains(action)) {
                observers.add(action)
            }
        }
    }

    protected fun notifyObservers() {
        synchronized(observers) {
            // Listeners run on the notifying thread while the list's lock is held.
            for (observer in observers) {
                observer.run()
            }
        }
    }

    private val observers = ArrayList<Action>()
}
