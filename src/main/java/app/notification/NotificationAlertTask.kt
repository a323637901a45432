/*
 * Turns one NotificationItem into a single Player call chosen by the item's type. For types 4096
 * and 2, the useSpeaker flag or a broadcast message selects the variant. Each call passes null.
 */
package app.notification

import app.messaging.AlertMessage
import app.ui.Player
import app.ui.SyncController

class NotificationAlertTask(
    private val item: NotificationItem,
    private val alerter: Player,
    private val useSpeaker: Boolean,
    private val owner: NotificationAlertPolicy
) : SyncController.Operation {

    override fun execute() {
        // Item types: 1 audio, 2 call alert, 8 image, 512 location
        when (item.type) {
            1 -> alerter.isVisible(null)

            // Type 4096 is not in the list above, but it is handled, and useSpeaker alone picks
            // the call.
            4096 -> {
                if (useSpeaker) {
                    alerter.isLoading(null)
                } else {
                    alerter.isHidden(null)
                }
            }

            2 -> {
                val message = item.message
                // A broadcast AlertMessage wins over useSpeaker.
                if (message is AlertMessage && message.isBroadcast()) {
                    alerter.isSelected(null)
                } else if (useSpeaker) {
                    alerter.isMuted(null)
                } else {
                    alerter.isMarked(null)
                }
            }

            8 -> alerter.isActiveItem(null)
            // Types that match no branch play nothing.
            512 -> alerter.isPaused(null)
        }
    }
}
