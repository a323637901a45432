/*
 * Supplies the dynamic link environment, with an HTTP client, the package name as auth token, and
 * the shared TimerManager as current user.
 */
package app.dynamiclinks

import app.connection.HttpClient
import app.connection.Network
import app.core2.TimerManager
import app.ui.SyncController
import com.seldezo.client.dynamiclinks.DynamicLinkEnvironment

/**
 * Dynamic link package provider.
 */
class PackageLinkProvider(private val packageName: String) : DynamicLinkEnvironment {
    /**
     * A new HttpClient is built on every call.
     */
    override fun getHttpClient(): Network = HttpClient()

    /**
     * The package name given at construction is returned as the auth token.
     */
    override fun getAuthToken(): String = packageName

    override fun getCurrentUser(): SyncController {
        return TimerManager.getInstance()
    }
}
