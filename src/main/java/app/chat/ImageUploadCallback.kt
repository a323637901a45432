/*
 * Receives the result of reading an image for a pending media message, then starts or abandons its
 * upload. Both callbacks act only while the session's message log is still this conversation and
 * its draft is still this channel, so results for a conversation the session has left are dropped.
 * A failed read posts a ReadFailureTask. A successful read either schedules an ImageUploadTask on
 * the session's scheduler, with UploadCompletionTask to handle its completion, or requeues the
 * message, or marks it with status 1 and clears the session's pending upload.
 */
package app.chat

import app.channel.ChatEntry
import app.channel.ContactStore
import app.history2.HistoryQueue
import app.history2.RemoteMedia
import app.core.ServerClock

internal class ImageUploadCallback(
    private val owner: SessionManager,
    private val conversation: HistoryQueue,
    private val channelId: String,
    private val contactStore: ContactStore,
    private val contactRef: ChatEntry,
    private val fileName: String,
    private val small: Boolean,
    private val pendingMessage: RemoteMedia,
    private val recipients: Array<String>
) : ImageReadListener() {

    override fun onReadFailed(path: String?, flag: Boolean) {
        // The conversation check compares identity, so a different HistoryQueue with equal content
        // does not pass.
        if (conversation === SessionManager.getMessageLog(owner) && channelId == owner.getDraft())
            owner.postTask(ReadFailureTask(this, conversation, channelId, fileName, small, contactRef, pendingMessage))
    }

    override fun onReadComplete(path: String?, data: ByteArray?, succeed: Boolean, format: String?) {
        if (conversation === SessionManager.getMessageLog(owner) && channelId == owner.getDraft()) {
            // The upload goes ahead only if incomingContactInvites returns a contact for
            // contactRef that is active now.
            val contact = contactStore.incomingContactInvites(contactRef)

            if (contact != null && contact.isActiveNow()) {

                // A session that is not initialized does not upload now; the message goes back to
                // the conversation's queue instead.
                if (owner.isInitialized()) {
                    SessionManager.logImageEvent(
                        owner,
                        fileName,
                        if (small) "read small, uploading small" else "read large, uploading large",
                        false)

                    val task: ImageUploadTask
                    // Both sizes upload as JPEG. A small image carries its data alone, while a
                    // large one also carries the recipients and the pending message's source.
                    if (small) {
                        task = ImageUploadTask(owner, data, "image/jpeg")
                    } else {
                        task = ImageUploadTask(owner, data, "image/jpeg", recipients, pendingMessage.getSource())
                    }

                    task.schedule(SessionManager.getScheduler(owner),
                        UploadCompletionTask(this, conversation, channelId, contactStore,
                        contactRef, task, fileName, small, pendingMessage))
                } else {
                    // The history store's upload state for this message is reset first, then the
                    // conversation requeues it.
                    SessionManager.getHistoryStore(owner).setUploadState(contactRef, pendingMessage.getId(), false, -1)
                    conversation.requeueMessage(pendingMessage, false, -1, true)
                }
            } else {
                SessionManager.logImageEvent(owner, fileName, "failed (contact not found)", true)

                val timeStamp = ServerClock.getDeviceTime()
                val chatStore = SessionManager.getHistoryStore(owner)
                // The stored item and the conversation's progress both get status 1 with the same
                // device timestamp. After that the session's pending upload is cleared, which
                // happens only on this branch.
                chatStore.setItemStatus(chatStore.lookupItem(pendingMessage), pendingMessage.getId(), 1, timeStamp)
                conversation.updateMessageProgress(pendingMessage, 1, timeStamp)

                SessionManager.clearPendingUpload(owner)
            }
        }
    }
}
