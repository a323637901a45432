/*
 * Receives each change as entry name, new value, previous value and default.
 */
package app.settings2

interface SettingListener {
    fun onSettingChanged(entryName: String, value: Any?, previous: Any?, defaultValue: Any?)
}
