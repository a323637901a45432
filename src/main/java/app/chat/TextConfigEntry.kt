/*
 * Writable text setting backed by the shared store. Merged, server and local reads all fall back
 * to the bundled String default, and writes go to the store under the entry name.
 */
package app.chat

import app.settings2.SettingSource
import app.settings2.SettingsStore
import app.settings2.ValueMap

class TextConfigEntry(
    config: SettingsStore,
    entryName: String,
    private val defaultValues: ValueMap,
) : BaseConfigEntry<String?>(config, entryName) {

    override var value: String?
        get() = getConfig().getString(name, defaultValue, SettingSource.ANY) ?: defaultValue
        set(value) {
            getConfig().putString(name, value)
        }

    override val serverValue: String?
        get() = getConfig().getString(name, defaultValue, SettingSource.SERVER) ?: defaultValue

    override val localValue: String?
        get() = getConfig().getString(name, defaultValue, SettingSource.LOCAL) ?: defaultValue

    override val defaultValue: String?
        get() {
            val mutable = defaultValues.getValue(name)
            return mutable?.getValue<Any>() as? String
        }
}
