/*
 * Turns history scroll events on channels into image votes through the SessionManager, ignoring
 * other contacts and null messages.
 */
package app.messaging

import app.channel.Channel2
import app.chat.SessionManager
import app.contacts.model.Contact
import app.history3.Message2
import app.message.HistoryListener

class ScrollTracker(private val executor: SessionManager): HistoryListener {
    override fun onHistoryScrolled(contact: Contact?, message: Message2?, up: Boolean) {
        (contact as? Channel2)?.let { channel2 ->
            message?.let { message2 ->
                executor.voteImage(
                    channel2,
                    message2,
                    if (up) {
                        // Scrolling up votes 1 when transferredBytes is at most 0, otherwise 0.
                        // Scrolling down votes -1 when it is at least 0, so 0 bytes gives 1 up and
                        // -1 down.
                        if (message2.transferredBytes <= 0) 1 else 0
                    } else {
                        if (message2.transferredBytes >= 0) -1 else 0
                    }
                )
            }
        }
    }
}
