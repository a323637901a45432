package emergency

import app.core.Signal
import app.ui.SyncController

/**
 * The screen side of an emergency that EmergencyManager reaches through SessionManager.emergencyUi():
 * the countdown and the incoming-emergency display.
 */
interface EmergencyUi {
    /**
     * Shows the countdown; true when the UI runs the countdown timer itself.
     */
    fun showCountdown(timer: Signal, listener: SyncController.ProgressListener): Boolean

    fun onCountdownTick(timer: Signal)

    fun onCountdownEnding(timer: Signal)

    fun showIncomingEmergency(emergency: EmergencyRecipient?)
}
