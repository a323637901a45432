/*
 * Which store a SettingsStore read consults: local, server, or any.
 */
package app.settings2

enum class SettingSource {
    ANY,
    LOCAL,
    SERVER
}
