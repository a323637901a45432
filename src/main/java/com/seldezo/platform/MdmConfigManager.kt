/*
 * Keeps a SessionManager in step with the app's managed restrictions, which are read as
 * "username", "password" and "network" strings. start stores the context and client, registers a
 * receiver for restriction-change broadcasts and runs one check at once; every later broadcast
 * runs the same check. Each check compares the values with the last ones seen and then clears the
 * account, sets only the network, logs in on the active account or posts a network switch. stop
 * unregisters the receiver, and callers reach one shared manager through instance.
 */
package com.seldezo.platform

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.os.Build
import app.chat.SessionManager
import app.core2.ImageUtils
import app.core2.ServerConfig
import app.ui.AppGlobals
import app.util2.StringUtils

/**
 * RestrictionsManager and the restrictions-changed broadcast need API 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MdmConfigManager {
    private var appContext: Context? = null
    private var client: SessionManager? = null
    private var restrictionsReceiver: RestrictionsReceiver? = null

    /**
     * These hold the values of the last read that differed from the one before. They stay null
     * until then, and applyRestrictions compares null as "".
     */
    private var lastUsername: String? = null
    private var lastPassword: String? = null
    private var lastNetwork: String? = null

    /**
     * Returns what the first applyRestrictions returns: true only when a network switch task was
     * posted. The context and client must be stored first, because applyRestrictions returns false
     * when either is null.
     */
    fun start(applicationContext: Context, client: SessionManager): Boolean {
        this.appContext = applicationContext
        this.client = client

        // Register for restriction changes
        val receiver = RestrictionsReceiver()
        val filter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
        this.restrictionsReceiver = receiver
        try {
            applicationContext.registerReceiver(receiver, filter)
        } catch (ex: Throwable) {
            // The failure is only logged. The first read below still runs, but later restriction
            // changes are not seen.
            AppGlobals.logSink.error("(MDM) Failed to register a restrictions change receiver", null)
        }

        // Set initial config
        return applyRestrictions()
    }

    /**
     * Does nothing when start never stored a context or receiver. The stored fields are not
     * cleared.
     */
    fun stop() {
        val applicationContext = appContext ?: return
        val r = restrictionsReceiver ?: return
        try {
            applicationContext.unregisterReceiver(r)
        } catch (ex: Throwable) {
            AppGlobals.logSink.error("(MDM) Failed to unregister a restrictions change receiver", null)
        }
    }

    /**
     * The current user is read once before the removal and checked with isReady. It is then read
     * again and passed to runOnUser with an empty block.
     */
    private fun clearAccount() {
        val c = client ?: return
        val service = c.getUserState() ?: return
        // Only the managed account is removed, as for the current user below: an ordinary
        // account in use stays.
        val active = service.getActiveAccount().takeIf { it.isReady() } ?: return
        val user = c.getCurrentUser()
        service.removeAccount(active)
        if (user.isReady()) {
            c.runOnUser(c.getCurrentUser()) {}
        }
    }

    /**
     * A null network clears the managed network. A reconnect happens only when the event queue id
     * is 42, the client is connected and the active config's getHost2() equals the given network.
     */
    private fun applyNetwork(network: String?) {
        val c = client ?: return
        c.setMdmNetwork(network)
        if (c.getEventQueue().getId() == 42 &&
            c.isConnected() &&
            AppGlobals.activeConfig.getHost2() == network
        ) {
            c.reconnect()
        }
    }

    /**
     * Check for restrictions changes.
     * Returns true if a network switch has occurred as a result.
     */
    private fun applyRestrictions(): Boolean {
        val c = client ?: return false
        val context = appContext ?: return false
        val restrictionsManager =
            context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        val restrictions = restrictionsManager.getApplicationRestrictions()
        // Missing keys read as "" because of the defaults given here.
        val username = restrictions.getString("username", "")
        val password = restrictions.getString("password", "")
        val network = restrictions.getString("network", "")
        // Missing keys read as "" and unset last values compare as "", so an all-empty first read
        // counts as unchanged. Unchanged values never log in again, but any empty one clears the
        // managed account (an ordinary one stays) and the network on every change broadcast.
        if (username == (lastUsername ?: "") &&
            password == (lastPassword ?: "") &&
            network == (lastNetwork ?: "")
        ) {
            if (ImageUtils.isEmpty(username) ||
                ImageUtils.isEmpty(password) ||
                ImageUtils.isEmpty(network)
            ) {
                clearAccount()
                applyNetwork(null)
            }
            return false
        }
        // The values are stored before they are checked. An unusable but non-empty set is
        // therefore not applied again until a value changes.
        lastUsername = username
        lastPassword = password
        lastNetwork = network
        // A network that normalizeWebUrl rejects (returns null) clears the managed account and
        // network, and no login follows.
        val networkNormalized = ServerConfig.normalizeWebUrl(network)
        if (networkNormalized == null) {
            clearAccount()
            applyNetwork(null)
            return false
        }
        val passwordEncoded = StringUtils.encodeString(password)
        // Without both a username and an encoded password, only the network is set and no login is
        // tried.
        if (ImageUtils.isEmpty(username) || ImageUtils.isEmpty(passwordEncoded)) {
            applyNetwork(networkNormalized)
            return false
        }

        val account = c.getUserState()?.getActiveAccount()
        if (account != null) {
            // If login returns true, the account handles the attempt and the method returns false.
            // If it returns false, a switch task is posted and the method returns true.
            val attempting = account.login("", username, passwordEncoded)
            if (!attempting) {
                c.postTask { SessionManager.switchMdmNetwork(c, networkNormalized, username, passwordEncoded) }
            }
            return !attempting
        } else {
            // With no active account, a switch is always posted, so the result is true.
            c.postTask { SessionManager.switchMdmNetwork(c, networkNormalized, username, passwordEncoded) }
            return true
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls share one instance.
         */
        private val lazyInstance = lazy { MdmConfigManager() }
        val instance: MdmConfigManager get() = lazyInstance.value
    }

    /**
     * An inner class, so it reaches the outer fields. The boolean result of applyRestrictions is
     * dropped here.
     */
    private inner class RestrictionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            applyRestrictions()
        }
    }
}
