/*
 * Boolean setting backed by the shared store. It reads the merged, server-only or local-only
 * value, with the bundled default as the fallback.
 */
package app.chat

import app.settings2.SettingSource
import app.settings2.SettingsStore
import app.settings2.ValueMap

class BooleanConfigEntry(
    config: SettingsStore,
    name: String,
    private val defaultValues: ValueMap,
 ) : BaseConfigEntry<Boolean>(config, name) {

    override var value: Boolean
        get() = getConfig().getBoolean(name, defaultValue, SettingSource.ANY)
        set(value) {
            getConfig().putBoolean(name, value)
        }

    override val serverValue: Boolean
        get() = getConfig().getBoolean(name, defaultValue, SettingSource.SERVER)

    override val localValue: Boolean
        get() = getConfig().getBoolean(name, defaultValue, SettingSource.LOCAL)

    override val defaultValue: Boolean
        get() {
            // A missing default, or a default that is not a Boolean, yields false; for example, an
            // Int default of 1 still gives false.
            val mutable = defaultValues.getValue(name)
            return (mutable?.getValue<Any>() as? Boolean) ?: false
        }
}
