/*
 * Blocks its thread, and every 100 ms refreshes the service's overlay audio states for as long as
 * audioIndicatorOn stays true.
 */
package app.overlay

import app.ui.SyncController
import com.seldezo.ui.overlay.OverlayService

class OverlayServiceLoop(val service: OverlayService) : SyncController.Operation {
    override fun execute() {
        while (service.audioIndicatorOn) {
            Thread.sleep(100L)
            service.updateOverlayAudioStates()
        }
    }
}
