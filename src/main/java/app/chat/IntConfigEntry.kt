/*
 * Integer setting backed by the shared store. It reads merged, server or local values, with the
 * bundled default as the fallback.
 */
package app.chat

import app.settings2.SettingSource
import app.settings2.SettingsStore
import app.settings2.ValueMap

class IntConfigEntry(
    config: SettingsStore,
    name: String,
    private val defaultValues: ValueMap,
) : BaseConfigEntry<Int>(config, name) {

    override var value: Int
        get() = getConfig().getInt(name, defaultValue, SettingSource.ANY)
        set(value) {
            getConfig().putInt(name, value)
        }

    override val serverValue: Int
        get() = getConfig().getInt(name, defaultValue, SettingSource.SERVER)

    override val localValue: Int
        get() = getConfig().getInt(name, defaultValue, SettingSource.LOCAL)

    override val defaultValue: Int
        get() {
            val mutable = defaultValues.getValue(name)
            // A missing or non-Int default becomes 0; for example, a Long default of 5L still
            // gives 0.
            return (mutable?.getValue<Any>() as? Int) ?: 0
        }
}
