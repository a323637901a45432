/*
 * Drag callbacks from Overlay: shown on each drag move, then released and hidden when the drag
 * ends.
 */
package app.overlay

interface OverlayListener {
    fun onOverlayShown(overlay: Overlay)
    fun onOverlayHidden(overlay: Overlay)
    fun onOverlayReleased()
}
