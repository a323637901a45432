package com.seldezo.plugins

/**
 * The sign-in a plug-in queues for the app's automatic sign-in (the identity-app plug-in queues one
 * with the credentials it holds, and clears it when they go away).
 */
class AutoSignIn {
    @Volatile
    private var pendingAction: (() -> Unit)? = null

    fun setPendingAction(action: (() -> Unit)?) {
        pendingAction = action
    }
}
