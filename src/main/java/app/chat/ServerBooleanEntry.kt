/*
 * Read-only Boolean setting taken from the server layer of the store. It falls back to the bundled
 * default, or to false when there is no default or it is not a Boolean.
 */
package app.chat

import app.settings2.SettingSource
import app.settings2.SettingsStore
import app.settings2.ValueMap

class ServerBooleanEntry(
    config: SettingsStore,
    name: String,
    private val defaultValues: ValueMap,
) : ReadOnlyConfigEntry<Boolean>(config, name) {

    override val serverValue: Boolean
        get() = getConfig().getBoolean(name, defaultValue, SettingSource.SERVER)

    override val defaultValue: Boolean
        get() {
            val mutable = defaultValues.getValue(name)
            return (mutable?.getValue<Any>() as? Boolean) ?: false
        }
}
