package com.seldezo.plugins

import com.seldezo.ui.SeldezoBaseApplication

/**
 * The sign-in a plug-in queues for the app's automatic sign-in (the identity-app plug-in queues one
 * with the credentials it holds, and clears it when they go away). It runs once the client is
 * ready: at once when queued after that, else when the client becomes ready (run).
 */
class AutoSignIn {
    @Volatile
    private var pendingAction: (() -> Unit)? = null

    fun setPendingAction(action: (() -> Unit)?) {
        pendingAction = action
        if (SeldezoBaseApplication.getInstance().isAppInitialized) {
            action?.invoke()
        }
    }

    /** The client is ready: the queued sign-in runs. */
    fun run() {
        pendingAction?.invoke()
    }
}
