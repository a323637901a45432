/*
 * Turns restriction commands into calls on an optional UserInteractionController and reports the
 * resulting restriction status. Both command entry points route to setInteractionsEnabled, which
 * writes the flag and reason and then notifies. Each controller call is skipped when the
 * controller is null.
 */
package app.mdm

import app.restriction.RestrictionController
import app.restriction.RestrictionStatus
import org.json.JSONObject

class UserInteractionHandler(private val controller: UserInteractionController?) : RestrictionController {
    override val status: RestrictionStatus
        get() {
            // Restriction is reported only when the controller is both connected and restricted;
            // with no controller the result is (false, null).
            val isConnected = this.controller != null && controller.isConnected
            val isRestricted = controller?.isRestricted ?: false
            val restrictionReason = controller?.restrictionReason
            return RestrictionStatus(isConnected && isRestricted, restrictionReason)
        }

    private fun setInteractionsEnabled(
        enable: Boolean,
        restrictionReason: String?,
    ) {
        // Here true means interactions are being restricted: a connected controller is
        // disconnected first, then the flag, reason and notification follow in that order.
        if (enable && this.controller != null && controller.isConnected) {
            controller.disconnect()
        }
        controller?.isRestricted = enable
        controller?.updateRestrictionReason(restrictionReason)
        controller?.notifyStatusChanged()
    }

    override fun runCommand(
        command: String,
        json: JSONObject?,
    ): Boolean {
        when (command) {
            "enable_user_interactions" -> {
                // Clears the restriction and passes a null reason.
                this.setInteractionsEnabled(false, null as String?)
                return true
            }

            else -> return false
        }
    }

    override fun runCommandWithReason(
        command: String,
        reason: String?,
    ): Boolean {
        when (command) {
            "com.seldezo.intent.userInteractions.disable" -> {
                this.setInteractionsEnabled(true, reason)
                return true
            }

            "com.seldezo.intent.userInteractions.enable" -> {
                this.setInteractionsEnabled(false, reason)
                return true
            }

            else -> return false
        }
    }

    override fun setStatus(status: RestrictionStatus) {
        if (controller == null) {
            return
        }

        // The passed status is not read; only a view refresh is posted.
        controller.backgroundRunner?.post {
            controller.alerter.refreshView()
        }
    }
}
