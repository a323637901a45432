package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

/**
 * Negates every read and write of delegate, including the default, server and local values.
 * Storage, observers and lifecycle stay with delegate.
 */
class InvertedBooleanEntry(
    private val delegate: SettingEntry<Boolean>,
) : SettingEntry<Boolean> {

    override val name: String
        get() = delegate.name

    override var value: Boolean
        get() = !delegate.value
        set(value) {
            delegate.value = !value
        }

    /**
     * Presence and override state are not negated.
     */
    override fun hasValue(): Boolean = delegate.hasValue()

    override fun reset() = delegate.reset()

    override fun unregister() = delegate.unregister()

    override fun subscribe(observer: Action) = delegate.subscribe(observer)

    override fun unsubscribe(observer: Action) = delegate.unsubscribe(observer)

    override fun bind(config: SettingsStore) = delegate.bind(config)

    override fun isOverridden(): Boolean = delegate.isOverridden()

    override fun defaultValue(): Boolean = !delegate.defaultValue()

    override val serverValue: Boolean
        get() = !delegate.serverValue

    override val localValue: Boolean
        get() = !delegate.localValue
}
