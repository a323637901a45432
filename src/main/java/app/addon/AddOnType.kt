/*
 * The kinds of add-on that getAddOnsByType filters on.
 */
package app.addon

enum class AddOnType {
    ProfileButton,
    SettingsItem,
    AutoLaunch,
    PersistentNotification
}
