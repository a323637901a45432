package app.calls

import app.message.BaseMessage
import app.restriction.MessageFilter
import app.restriction.MessageFilter.NotificationPolicy

class CallFilter(private val environment: CallContext) : MessageFilter {
    override fun evaluate(message: BaseMessage): NotificationPolicy {
        val channel = message.contact as? CallChannel
        val calls = channel?.callStore

        // Messages outside a call channel, in a non-sequential queue, or with id -1 are always
        // allowed.
        if (calls?.sequential == true && message.callId != -1L) {
            // In a sequential call channel, messages with an id are only notified while the audio device is active.
            return if (environment.audioDevice.isActive()) {
                NotificationPolicy.ALLOWED
            } else {
                NotificationPolicy.SKIP_NOTIFICATION
            }
        }

        return NotificationPolicy.ALLOWED
    }
}
