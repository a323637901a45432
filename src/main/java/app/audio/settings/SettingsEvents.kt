package app.audio.settings

/**
 * App events a settings screen listens to, registered through SettingsEnvironment.addEventListener;
 * SettingsEnvironmentImpl forwards each event code to one of these.
 */
interface SettingsEvents {
    fun onAccountChanged()
    fun onLanguageChanged()
    fun onConnectionChanged()
    fun onSettingsChanged()
    fun onServerChanged()
    fun onStatusChanged()
}
