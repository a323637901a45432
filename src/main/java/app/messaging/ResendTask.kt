/*
 * Reacts to the result of a resend request by updating stored and in-memory message state on the
 * background runner. onReceiptResult drops the result if the conversation or display name it was
 * created for is no longer current. Otherwise it posts a ResendRunnable with priority 0. The
 * runnable checks the same condition again, because it runs later, before touching any state.
 */
package app.messaging

import app.channel.ChatEntry
import contacts.ContactList
import app.chat.SessionManager
import app.chat.ReceiptTask
import app.history2.BaseItem
import app.history2.MessageHistory
import app.history2.RemoteMedia

/**
 * Handles resend receipt responses.
 */
class ResendTask internal constructor(
    contact: ChatEntry,
    tag: String?,
    private val resend: Boolean,
    private val conversation: MessageHistory?,
    private val owner: ImageSender,
    private val expectedId: String?,
    private val alertState: ContactList,
    private val messageId: String?,
    private val outgoing: RemoteMedia?,
    appController: SessionManager,
    timeout: Long
) : ReceiptTask(appController, contact, tag ?: "", timeout, resend) {

    override fun onReceiptResult(success: Boolean, contact: ChatEntry, item: BaseItem?, text: String?) {
        val history = conversation
        // Identity comparison: a result is ignored once another MessageHistory instance has become
        // current.
        if (history !== ImageSender.getServices(owner).conversation || expectedId != ImageSender.getServices(owner).displayName) return
        val runnable = ResendRunnable(
            conversation,
            owner,
            expectedId,
            alertState,
            contact,
            messageId,
            success,
            outgoing,
            resend
        )
        ImageSender.getRepository(owner).getBackgroundRunner().postWithPriority(runnable, 0)
    }

    class ResendRunnable internal constructor(
        private val conversation: MessageHistory?,
        private val owner: ImageSender,
        private val expectedId: String?,
        private val alertState: ContactList,
        private val contact: ChatEntry,
        private val messageId: String?,
        private val success: Boolean,
        private val outgoing: RemoteMedia?,
        private val resend: Boolean
    ) : Runnable {

        override fun run() {
            if (conversation !== ImageSender.getServices(owner).conversation || expectedId != ImageSender.getServices(owner).displayName) return
            val entry = alertState.find(contact)
            val chatItem = ImageSender.getServices(owner).historyStore.findMessage(entry, messageId)
            // Stored items with read state 1 are left untouched.
            if (chatItem != null && chatItem.getReadState() != 1) {
                // On success the stored message is removed. On failure its retry is recorded with
                // the current online flag and -1.
                if (success) {
                    ImageSender.getServices(owner).historyStore.removeMessage(entry, messageId)
                } else {
                    ImageSender.getServices(owner).historyStore.incrementRetry(entry, messageId, ImageSender.getServices(owner).isOnline, -1)
                }
            }

            if (conversation != null) {
                val media = outgoing
                // The in-memory outgoing item is updated the same way, unless its position is 1.
                if (media != null && media.position != 1) {
                    if (success) {
                        conversation.removeMessage(media)
                    } else {
                        conversation.updateItem(media, ImageSender.getServices(owner).isOnline, -1)
                    }
                }
            }

            if (success) {
                ImageSender.getServices(owner).addEvent(8, messageId, "requested a resend", resend, false)
            } else {
                ImageSender.getServices(owner).addEvent(8, messageId, "failed to request a resend", resend, true)
            }
            // A resend request also flushes pending work, whether or not it succeeded.
            if (resend) {
                ImageSender.getServices(owner).flushPending()
            }
        }
    }
}
