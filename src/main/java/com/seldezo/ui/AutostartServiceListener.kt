/*
 * Handles the boot autostart's service connection result once. The first callback with a binder
 * starts the service, and the first with neither a binder nor a connection in progress gives up;
 * both paths cancel auto login and log boot completion.
 */
package com.seldezo.ui

import app.chat.ChatProvider
import app.ui.AppGlobals

class AutostartServiceListener internal constructor(
    internal val owner: BootHandler
) : SvcConnectionManager.ConnectionStateListener {

    /**
     * Set on either outcome so later callbacks do nothing; stays false while the manager is still
     * connecting.
     */
    private var started = false

    override fun onChanged(manager: SvcConnectionManager) {
        if (!started) {
            if (manager.binder != null) {
                started = true
                // We connected to the service. Call "start" and cancel auto login.
                if (owner.isDevicePoweredOn()) {
                    SeldezoBaseApplication.getInstance().ensureStarted()
                    AppGlobals.logSink.info("(BOOT) Autostart successfully started service")
                }
                // Runs whether or not the device-powered-on check passed; only the ensureStarted
                // call and the log depend on it.
                manager.start(owner.getContext(), false)
                if (owner.isWidgetStart()) {
                    val gf = ChatProvider.getChat()
                    if (gf.isOnline && gf.isAlwaysShowContacts) {
                        gf.ensureConnected()
                    }
                }
                BootHandler.cancelAutoLogin(owner)
                owner.logBootCompleted()
            } else if (!manager.isConnecting) {
                started = true
                // We didn't connect to the service. Just cancel auto login ane give up.
                BootHandler.cancelAutoLogin(owner)
                if (owner.isDevicePoweredOn()) {
                    AppGlobals.logSink.warn("(BOOT) Autostart failed to start service")
                }
                owner.logBootCompleted()
            }
        }
    }
}
