package net.tls

import android.content.Intent
import app.connection.HttpClient
import app.connection.KeepaliveListener
import app.connection.Network
import app.ui.AppGlobals
import com.google.android.gms.security.ProviderInstaller

/**
 * Hands out the HTTP client for the side services and keeps the security provider that their TLS
 * connections use up to date through Play services.
 */
class TlsProviderUpdater : KeepaliveListener {
    @Volatile
    private var updating = false

    override fun getStatus(): Network = HttpClient()

    /**
     * Starts an update of the security provider, unless one is still running.
     */
    override fun pause() {
        if (updating) {
            return
        }
        updating = true
        ProviderInstaller.installIfNeededAsync(AppGlobals.appContext, object : ProviderInstaller.ProviderInstallListener {
            override fun onProviderInstalled() {
                updating = false
                AppGlobals.logSink.info("(TLS) Security provider is up to date")
            }

            override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                updating = false
                AppGlobals.logSink.warn("(TLS) Failed to update the security provider: $errorCode")
            }
        })
    }

    override fun stop() {
        updating = false
    }
}
