/*
 * A Runnable that applies a stored level to an overlay when run.
 */
package app.overlay

class OverlaySetLevelTask(val overlay: Overlay, val level: Float) : Runnable {
    override fun run() {
        overlay.setLevel(level)
    }
}
