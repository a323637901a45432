/*
 * Kind 0 cancels a PublicKeyRequest; any other kind sets OverlayWindow state 1.
 */
package app.chat

class OverlayCancelRunnable(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as PublicKeyRequest).cancel()
            else -> (target as app.overlay.OverlayWindow).setState(1)
        }
    }
}
