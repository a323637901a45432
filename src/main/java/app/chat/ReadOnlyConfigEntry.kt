package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

/**
 * Setting that is only read from the server. Writes are dropped and nothing is stored locally.
 */
abstract class ReadOnlyConfigEntry<T>(
    private val config: SettingsStore,
    override val name: String,
) : SettingEntry<T> {

    override var value: T
        get() = serverValue
        set(_) {}

    /**
     * There is no local value, so the default stands in.
     */
    override val localValue: T
        get() = defaultValue()

    /**
     * Always false because this entry never stores a value.
     */
    override fun hasValue(): Boolean = false

    override fun unregister() {
        config.unregisterEntry(this)
    }

    override fun reset() {
        // no-op
    }

    override fun subscribe(observer: Action) {
        config.addObserver(this, observer)
    }

    override fun unsubscribe(observer: Action) {
        config.removeObserver(this, observer)
    }

    override fun bind(config: SettingsStore) {
        // no-op
    }

    override fun isOverridden(): Boolean = config.isOverridden(name)

    protected fun getConfig(): SettingsStore = config
}
