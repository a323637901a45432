/*
 * Blocks notifications for messages older than the shift repository's timestamp, but only when
 * shifts are enabled and ready; otherwise allows. Example: timestamp 1000 blocks 999 and allows
 * 1000.
 */
package account

import app.message.BaseMessage
import app.restriction.MessageFilter

class ShiftMessageFilter(private val shifts: ShiftRepository) : MessageFilter {
    override fun evaluate(message: BaseMessage): MessageFilter.NotificationPolicy {
        return if (!this.shifts.observeEnabled().value) {
            MessageFilter.NotificationPolicy.ALLOWED
        } else if (this.shifts.isReady() && message.timestamp < this.shifts.timestamp) {
            MessageFilter.NotificationPolicy.BLOCKED
        } else {
            MessageFilter.NotificationPolicy.ALLOWED
        }
    }
}
