/*
 * Read-only text setting taken from the server layer of the store. When the store yields null, the
 * bundled default is used, which is itself null if missing or not a String.
 */
package app.chat

import app.settings2.SettingSource
import app.settings2.SettingsStore
import app.settings2.ValueMap

class StringConfigEntry(
    config: SettingsStore,
    name: String,
    private val defaultValues: ValueMap,
) : ReadOnlyConfigEntry<String?>(config, name) {

    override val serverValue: String?
        get() = getConfig().getString(name, defaultValue, SettingSource.SERVER) ?: defaultValue

    override val defaultValue: String?
        get() {
            val mutable = defaultValues.getValue(name)
            return mutable?.getValue<Any>() as? String
        }
}
