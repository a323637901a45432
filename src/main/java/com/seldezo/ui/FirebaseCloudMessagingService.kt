package com.seldezo.ui

import android.content.Context
import android.os.Bundle
import app.ui.AppGlobals
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.core2.AppState
import app.core2.TimerManager
import app.core.DeviceInfo
import app.notification.PushHandler
import app.chat.AppServices

class FirebaseCloudMessagingService : FirebaseMessagingService(), EventListener {

    companion object {
        /**
         * Saves a refreshed push token. Waits for the app to initialize if necessary.
         *
         * @param token The push token to save.
         */
        @JvmStatic
        internal fun onTokenRefreshed(
                service: FirebaseCloudMessagingService, token: String) {
            // Stored first so a later flush can save it; a newer token replaces one still pending.
            service.pendingToken = token
            if (SeldezoBaseApplication.getInstance().isAppInitialized) {
                service.saveRefreshedToken()
            } else {
                AppGlobals.logSink.warn("(FCM) Waiting for app to initialize to save the refreshed token")
                // The init-waiter callbacks reload and showContent call flushPendingMessages.
                SeldezoBaseApplication.addEventListener(service)
            }
        }

        /**
         * Processes a push message if the app is fully initialized. Otherwise, stores the message to be
         * processed later.
         *
         * @param msg The push message to handle.
         */
        @JvmStatic
        fun queueOrHandleMessage(service: FirebaseCloudMessagingService,
                                         msg: RemoteMessage) {
            // Messages wait for isFullyReady, a stricter check than the isAppInitialized used for
            // tokens.
            if (!SeldezoBaseApplication.getInstance().isFullyReady) {
                service.pendingMessages.add(msg)
                SeldezoBaseApplication.addEventListener(service)
            } else {
                service.dispatchMessage(msg)
            }
        }
    }
    private var pendingToken: String? = null
    private val pendingMessages = ArrayList<RemoteMessage>()

    /**
     * Saves the pending token and processes the queued messages once the app is fully ready.
     */
    private fun flushPendingMessages() {
        // Both callbacks land here; until the app is fully ready the waiter stays registered and
        // the queue stays intact.
        if (!SeldezoBaseApplication.getInstance().isFullyReady) {
            return
        }
        // Remove the init waiter
        SeldezoBaseApplication.removeEventListener(this)

        // Save the refreshed token if there's any
        saveRefreshedToken()

        // Process pending messages, if there are any
        if (pendingMessages.isEmpty()) {
            return
        }
        // Snapshot and clear first, so each queued message is dispatched once.
        val list = pendingMessages.toList()
        pendingMessages.clear()
        list.forEach { dispatchMessage(it) }
    }

    private fun dispatchMessage(msg: RemoteMessage) {
        val store = AppServices.getStore()
        // With no store, or with the store disabled, the message is dropped, not queued again.
        if (store == null || !store.isEnabled)
            return
        val messageData = msg.data
        val data = Bundle()
        // Every payload value is copied into the Bundle as a string under its own key.
        for (item in messageData) {
            data.putString(item.key, item.value)
        }
        PushHandler.handlePush(data);
        TimerManager.getInstance().cancelTask("process firebase message");
    }

    private fun saveRefreshedToken() {
        val token = pendingToken
        if (token != null) {
            AppGlobals.logSink.warn("(FCM) Saving the refreshed token")
            AppState.getConfig().gcmIdEntry().value = token
        }
        // Cleared even when nothing was pending, so a token is never saved twice.
        pendingToken = null
    }

    override fun reload() {
        AppGlobals.logSink.warn("(FCM) App init complete")
        flushPendingMessages()
    }

    override fun showContent() {
        AppGlobals.logSink.warn("(FCM) Locale init complete")
        flushPendingMessages()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        if (DeviceInfo.provider.isSuppressed) {
            return
        }
        val data = msg.data
        // Ignore empty messages
        if (data.isEmpty()) {
            return
        }
        // Handling is posted to the UI thread, so pendingMessages and pendingToken are only
        // touched there.
        TimerManager.getInstance().removeItem("process firebase message")
        AppState.getUiRunner().post { queueOrHandleMessage(this, msg) }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // No need for an empty token
        if (token.isEmpty()) return;

        val log = AppGlobals.logSink;

        // Load the app version name once
        if (!DeviceInfo.isVersionLoaded()) {
            val ctx: Context = AppGlobals.appContext
            try {
                val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                DeviceInfo.setVersionName(packageInfo.versionName);
            } catch (e: Throwable) {
                // Ignore
            }
            DeviceInfo.markVersionLoaded();
        }

        log.warn("(FCM) Refreshed token for ${DeviceInfo.getVersionName()}");

        // Execute on the UI thread
        AppState.getUiRunner().post { onTokenRefreshed(this, token) };
    }
}
