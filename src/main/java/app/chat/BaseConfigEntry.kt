package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

/**
 * A setting entry whose value lives in the store under name.
 */
abstract class BaseConfigEntry<T>(
    private val config: SettingsStore,
    override val name: String,
) : SettingEntry<T> {

    /**
     * True only while the store holds name.
     */
    override fun hasValue(): Boolean = config.contains(name)

    /**
     * Removing the key makes reads fall back to the default again.
     */
    override fun reset() {
        config.remove(name)
    }

    override fun isOverridden(): Boolean = config.isOverridden(name)

    override fun unregister() {
        config.unregisterEntry(this)
    }

    override fun subscribe(observer: Action) {
        config.addObserver(this, observer)
    }

    override fun unsubscribe(observer: Action) {
        config.removeObserver(this, observer)
    }

    /**
     * The store given at construction is kept.
     */
    override fun bind(config: SettingsStore) {
        // no-op
    }

    protected fun getConfig(): SettingsStore = config
}
