package app.chat

/**
 * Kind 0 cancels a PublicKeyRequest, kind 1 disconnects the SessionManager, and any other kind sets
 * overlay state 2.
 */
class OverlayDismissRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as PublicKeyRequest).cancel()
            1 -> (target as SessionManager).disconnect()
            else -> (target as app.overlay.OverlayWindow).setState(2)
        }
    }
}
