package app.ui

/**
 * AppGlobals.activeConfig falls back to getDefaultConfig when no account is current.
 */
interface Customizations {
    val isConfigured: Boolean
    fun getDefaultConfig(): AccountSettings

    /**
     * The server config whose password rules a new account follows: the default one.
     */
    fun getPasswordRules(): AccountSettings = getDefaultConfig()

    fun setServerConfig(serverConfig: String? = null)

    fun parseServerConfig(serverConfig: String?): AccountSettings
    val currentConfig: AccountSettings
}
