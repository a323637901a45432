package app.ui

/**
 * AppGlobals.activeConfig falls back to getDefaultConfig when no account is current.
 */
interface Customizations {
    val isConfigured: Boolean
    fun getDefaultConfig(): AccountSettings

    fun setServerConfig(serverConfig: String? = null)

    fun parseServerConfig(serverConfig: String?): AccountSettings
    val currentConfig: AccountSettings
}
