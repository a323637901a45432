/*
 * A Runnable that sets an overlay's level back to 0 when run.
 */
package app.overlay

class OverlayResetLevelTask(val overlay: Overlay) : Runnable {
    override fun run() {
        overlay.setLevel(0f)
    }
}
