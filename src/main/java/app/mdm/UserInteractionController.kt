/*
 * Declares the hooks a restriction handler needs: the stored restriction flag and reason,
 * connection state, a scheduler, an alert player and status notification.
 */
package app.mdm

import app.core.Scheduler
import app.language.TextFormatter
import app.ui.Player

interface UserInteractionController {
    fun disconnect()

    var isRestricted: Boolean

    val restrictionReason: String

    fun updateRestrictionReason(reason: String?)

    fun notifyStatusChanged()

    val isConnected: Boolean

    val backgroundRunner: Scheduler

    val alerter: Player

    val interactionsStore: TextFormatter?

    val defaultReason: String
}
