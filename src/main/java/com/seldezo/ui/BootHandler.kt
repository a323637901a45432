/*
 * Turns start and boot broadcast intents into launch flags, marks a boot as pending and schedules
 * an auto-login attempt on the UI thread. tryAutoLogin reads those flags, the autostart setting
 * and the chat engine's auto-login and sign-out state. It then either opens a SvcConnectionManager
 * with an AutostartServiceListener or ends the pending boot through logBootCompleted. The receiver
 * field holds that connection until cancelAutoLogin detaches, stops and drops it. handleIntent
 * must run first, since it sets the flags the later steps read.
 */
package com.seldezo.ui

import android.content.Context
import android.content.Intent
import com.seldezo.ui.SvcConnectionManager
import app.chat.ChatProvider
import app.core2.AppState
import app.core2.ImageUtils
import app.core2.TimerManager
import app.chat.Log2
import threading.ThreadUtils

class BootHandler(
    private val context: Context
) {
    /**
     * Connection created by tryAutoLogin; null when no auto-login is running.
     */
    private var receiver: SvcConnectionManager? = null
    private var pushStart = false
    private var widgetStart = false
    private var devicePoweredOn = false
    private var bootPending = false

    fun isDevicePoweredOn(): Boolean {
        return devicePoweredOn
    }

    fun getContext(): Context {
        return context
    }

    fun isWidgetStart(): Boolean {
        return widgetStart
    }

    /**
     * Returns early on a null intent, an empty action, a missing application instance, or any
     * action other than the start action and the three power-on actions. Only those reach the
     * pending-boot step.
     */
    fun handleIntent(intent:Intent?) {
        if(intent == null)
            return

        val action = intent.action
        if(ImageUtils.isEmpty(action))
            return

        SeldezoBaseApplication.getInstance() ?: return
        if (action == null) return
        when (action) {
            "com.seldezo.intent.start" -> {
                // Both flags are overwritten on every start intent, so a later start without the
                // extras clears them.
                pushStart = intent.hasExtra("com.seldezo.pushUsername")
                widgetStart = intent.hasExtra("com.seldezo.WIDGET_ID")
            }
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_BOOT_COMPLETED,
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                // Only ever set to true, never cleared, so it stays true for the rest of the
                // handler's life.
                devicePoweredOn = true
                Log2.logInfo("(BOOT) Device has started")
            }
            else -> return
        }

        // Mark the boot as pending and hold the CPU lock
        bootPending = true
        // The lock is released only by logBootCompleted, which does nothing unless bootPending is
        // set.
        TimerManager.getInstance().removeItem("boot completed")

        // Perform auto login
        ThreadUtils.runOnUiThread(null, Runnable { tryAutoLogin(this@BootHandler) })
    }

    /**
     * Releases the lock at most once per pending boot; repeated calls do nothing.
     */
    fun logBootCompleted() {
        if (!bootPending) return
        TimerManager.getInstance().cancelTask("boot completed")
        bootPending = false
    }

    companion object {
        /**
         * Clears the listener, stops the connection with the handler's context and drops it. With
         * no receiver it only clears the field.
         */
        fun cancelAutoLogin(instance: BootHandler) {
            val receiver = instance.receiver
            receiver?.listener = null
            receiver?.stop(instance.context)
            instance.receiver = null
        }

        private fun tryAutoLogin(instance: BootHandler) {
            if (!instance.pushStart && !instance.widgetStart) {
                // Without a push or widget start, auto-login goes on only after a power-on with
                // autostart enabled. For example, a plain start intent with no extras ends the
                // boot here.
                if (!instance.devicePoweredOn || !AppState.getConfig().autostartEntry().value) {
                    if (instance.devicePoweredOn && !AppState.getConfig().autostartEntry().value) {
                        Log2.logInfo("(BOOT) Auto-login is not enabled")
                    }
                    instance.logBootCompleted()
                    return
                }
            }
            val engine = ChatProvider.getEngine()
            val autoLogin = engine.isAutoLoginEnabled()
            val signOut = engine.isSignedOut()
            // A widget start bypasses the signed-out check but still needs auto-login enabled.
            // Auto-login on, signed out and widget start opens a connection. The same case without
            // the widget start ends the boot.
            if (autoLogin && (!signOut || instance.widgetStart)) {
                if (instance.devicePoweredOn) Log2.logInfo("(BOOT) Auto-login is enabled")
                // An existing receiver is reused, so at most one connection exists until
                // cancelAutoLogin clears the field.
                if (instance.receiver == null) {
                    val rcvr = SvcConnectionManager()
                    rcvr.listener = AutostartServiceListener(instance)
                    instance.receiver = rcvr
                    rcvr.pause(instance.context)
                }
            } else {
                instance.logBootCompleted()
            }
        }
    }
}
