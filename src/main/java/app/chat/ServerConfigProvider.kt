/*
 * Supplies server settings from the "servers" entry in AppStorage, caching the built default in
 * appConfig until setServerConfig clears it.
 */
package app.chat

class ServerConfigProvider : app.ui.Customizations {
    private var appConfig: app.core2.BuiltInServerConfig? = null

    /**
     * The result is cached in appConfig. It is built from the "servers" secret, or a plain
     * BuiltInServerConfig when that secret is null or empty.
     */
    override fun getDefaultConfig(): app.ui.AccountSettings {
        var config = appConfig
        if (config == null) {
            val serverConfig = app.core2.AppStorage.getInstance().getSecret("servers")
            if (serverConfig.isNullOrEmpty()) {
                config = app.core2.BuiltInServerConfig()
            } else {
                config = app.core2.ServerConfig(serverConfig, true)
            }
            appConfig = config
        }
        return config
    }

    override val currentConfig: app.ui.AccountSettings
        get() = app.util2.DelegatingSettings

    /**
     * Builds a ServerConfig with false as its second argument, while the stored config is built
     * with true.
     */
    override fun parseServerConfig(serverConfig: String?): app.ui.AccountSettings {
        return app.core2.ServerConfig(serverConfig, false)
    }

    /**
     * A null or empty value removes the stored entry; otherwise putStringIfAbsent stores it.
     * Resetting appConfig makes the next getDefaultConfig call rebuild from storage.
     */
    override fun setServerConfig(serverConfig: String?) {
        if (serverConfig.isNullOrEmpty()) {
            app.core2.AppStorage.getInstance().remove("servers")
            app.ui.AppGlobals.logSink.info("(OEM) Unlocking app config")
        } else {
            app.core2.AppStorage.getInstance().putStringIfAbsent("servers", serverConfig)
            app.ui.AppGlobals.logSink.info("(OEM) Locking app config")
        }
        appConfig = null
    }

    /**
     * Checks hasFlag("servers") rather than reading the stored string.
     */
    override val isConfigured: Boolean
        get() = app.core2.AppStorage.getInstance().hasFlag("servers")
}
