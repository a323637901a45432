/*
 * Setting entry that always reports the one value it was built with. Writes are ignored, it is
 * always locked and present, and listeners, reset and attach do nothing.
 */
package app.chat

import app.settings2.Action
import app.settings2.SettingEntry
import app.settings2.SettingsStore

class ConstantEntry<T>(private val constant: T) : SettingEntry<T> {

    override val name: String
        get() = ""

    /**
     * The setter discards its argument, so a caller that sets a value reads the constant back.
     */
    override var value: T
        get() = constant
        set(_) {}

    override fun hasValue(): Boolean = true

    override fun reset() = Unit

    override fun release() = Unit

    override fun addListener(action: Action) = Unit

    override fun removeListener(action: Action) = Unit

    override fun attach(settingsStore: SettingsStore) = Unit

    override fun isLocked(): Boolean = true

    override val defaultValue: T
        get() = constant

    override val serverValue: T
        get() = constant

    override val localValue: T
        get() = constant
}
