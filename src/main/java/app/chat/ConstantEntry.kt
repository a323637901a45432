package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

/**
 * Fixed value with an empty name. Writes are ignored and subscribers are never notified.
 */
class ConstantEntry<T>(private val constant: T) : SettingEntry<T> {

    override val name: String
        get() = ""

    override var value: T
        get() = constant
        set(_) {}

    override fun hasValue(): Boolean = true

    override fun reset() = Unit

    override fun unregister() = Unit

    override fun subscribe(observer: Action) = Unit

    override fun unsubscribe(observer: Action) = Unit

    override fun bind(config: SettingsStore) = Unit

    /**
     * Always reported as overridden, since no store can change it.
     */
    override fun isOverridden(): Boolean = true

    override fun defaultValue(): T = constant

    override val serverValue: T
        get() = constant

    override val localValue: T
        get() = constant
}
