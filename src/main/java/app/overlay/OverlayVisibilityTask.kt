/*
 * When visible, restores the service's overlays; otherwise it removes all overlays and then clears
 * the saved ones.
 */
package app.overlay

import com.seldezo.ui.overlay.OverlayService

class OverlayVisibilityTask(val visible: Boolean, val service: OverlayService) : Runnable {
    override fun run() {
        if (visible) {
            service.restoreOverlays()
        } else {
            service.removeAllOverlays()
            service.clearSavedOverlays()
        }
    }
}
