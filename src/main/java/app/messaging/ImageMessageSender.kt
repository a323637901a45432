/*
 * Sends image messages in two upload stages followed by a send command, updating both
 * session.historyStore and the in-memory conversation at each step. queueImageSend posts a
 * SendImageTask to the background, and sendImageMessage logs analytics, stores the outgoing media
 * and, when online, uploads the full file. SmallUploadResultTask passes that upload's result to
 * handleSmallUploadResult, which records the server ids, calls sendLocations and starts the
 * thumbnail upload handled by handleLargeUploadResult. sendLocations creates the send worker whose
 * result goes to handleSendResult on session.commandQueue, and resendMessage re-enters
 * sendLocations in retry mode. Each result handler does nothing when the session user has changed
 * since the work began.
 */
package app.messaging

import analytics.AnalyticsEvent
import analytics.WrappedEvent
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import app.analytics.core.hashedUserId
import app.channel.Channel2
import app.channel.ChatEntry
import app.channel.ChatUser
import app.chat.AppServices
import app.chat.ImageSendWorker
import app.chat.ImageUploadTask
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core.ServerClock
import app.core2.ImageUtils
import app.history2.HistoryQueue
import app.history2.MessageHistory
import app.history2.RemoteMedia
import app.message.OutgoingMessage

//Sends messages in history to someone directly.
class ImageMessageSender(private val session: MessagingContext) {

    /**
     * Builds and runs the send command for one image. When item is non-null every send value comes
     * from the item, with the content type fixed to "image/jpeg", and the matching arguments are
     * ignored. A null location list or an empty server id ends in failure handling, and a contact
     * that cannot send locations gets no send worker.
     */
    @WorkerThread
    private fun sendLocations(contact: Contact,
                              item: RemoteMedia?,
                              correlationId: String?,
                              locations: Array<String>?,
                              serverId: String?,
                              cacheKey: String?,
                              totalBytes: Long,
                              timestamp: Long,
                              content: String?,
                              retry: Boolean,
                              source: String?,
                              caption: String?
    ) {
        val history = session.conversation
        val author = session.userId
        val itemId = if (item != null) item.id else correlationId
        val locations1 = if (item != null) item.keywords else locations
        val serverId1 = if (item != null) item.emergencyId else serverId
        val cacheKey1 = if (item != null) item.mediaUrl else cacheKey
        val totalBytes1 = if (item != null) item.timeSent else totalBytes
        val timestamp1 = if (item != null) item.timestamp2 else timestamp
        val contentType = if (item != null) "image/jpeg" else content
        val source1 = if (item != null) item.source else source
        val caption1 = if (item != null) item.caption else caption
        // On retry the failure is counted and the item requeued, then flushPending lets the
        // pending queue move on. Otherwise status 1 is stored with the device time in both the
        // historyStore and the conversation.
        if (locations1 == null || ImageUtils.isEmpty(serverId1)) {
            if (retry) {
                //Missing an id
                session.addIncomingHistory(serverId1, "failed to send (no server id and address)", true, true)
                session.historyStore.incrementRetry(contact, itemId, true, 0)
                if (history != null && item != null)
                    history.requeueMessage(item, true, 0, true)
                session.flushPending()
            } else {
                //Missing an id
                session.addIncomingHistory(serverId1, "failed to send (missing an id)", false, true)
                val finishTime = ServerClock.getDeviceTime()
                session.historyStore.markStatus(contact, itemId, 1, finishTime)
                if (history != null && item != null)
                    history.updateItemStatus(item, 1, finishTime)
            }
        } else {
            session.addIncomingHistory(serverId1, "sending", retry, false)
            // When this is false and the call is a retry, no failure line is added, but the
            // pending queue is still flushed.
            if (contact.canSendLocation()) {
                val sendWorker = session.createAttachment(contact,
                        locations1,
                        serverId1,
                        cacheKey1,
                        totalBytes1,
                        timestamp1,
                        contentType,
                        source1,
                        caption1)
                // The result handler runs on session.commandQueue. A null worker from createAttachment
                // means no handler runs.
                sendWorker?.execute(session.commandQueue, Runnable {
                    // Inside this lambda "this" is the enclosing ImageMessageSender. history and
                    // author are captured now so the handler can tell whether the session changed
                    // before the result arrived.
                    ImageMessageSender.handleSendResult(history, this, author, contact, itemId, sendWorker, item, serverId1, retry)
                })
            } else {
                if (!retry)
                    session.addIncomingHistory(itemId, "failed to send (no locations)", false, true)
                if (history != null && item != null)
                    contact.setItem(item)
                if (retry)
                    session.flushPending()
            }
        }
    }

    /**
     * Carries queueImageSend's arguments onto the background thread and calls sendImageMessage
     * with a null mime type.
     */
    private class SendImageTask(
        private val authorId: String?,
        private val sender: ImageMessageSender,
        private val contact: Contact,
            private val itemId: String?,
            private val channelUser: ChannelUser?,
            private val source: String?,
            private val fullFilePath: ByteArray,
            private val scaledFilePath: ByteArray,
            private val timestamp: Long) : Runnable {
        override fun run() {
            sendImageMessage(authorId, sender, contact, itemId, channelUser, source, fullFilePath, scaledFilePath, timestamp, null)
        }

    }

    //Background
    @WorkerThread
    fun resendMessage(contact: ChatEntry, item: RemoteMedia?) {
        // All explicit values are null or zero, so a non-null item supplies them. With a null item
        // the locations are null, which sends the call into the retry failure branch.
        sendLocations(contact, item, null, null, null, null, 0, 0, null, true, null, null)
    }

    /**
     * Handles the first upload's result. It returns early when the contact is unknown or inactive,
     * or when the session user differs from the one who started the send. A failed upload clears
     * the pending flag, counts a retry and requeues the item. A successful one stores the servers
     * and upload id with state 2 before going on.
     */
    private fun handleSmallUploadResult(contact: Contact,
                                        author: String?,
                                        upload: ImageUploadTask,
                                        item: RemoteMedia?,
                                        correlationId: String?,
                                        mimeType: String?,
                                        source: String?,
                                        timestampNow: Long,
                                        timestamp: Long,
                                        role: String?,
                                        channelUser: ChannelUser?,
                                        scaledFilePath: ByteArray?) {
        val contactEntry = session.settings2.find(contact)
        if (contactEntry == null || !contactEntry.isActiveNow || author != session.userId)
            return
        val history = session.conversation
        if (!upload.isReady) {
            item?.setPending(false)
            session.addIncomingHistory(null, "failed to upload small", false, true)
            // The retry is counted only when the historyStore already holds this message.
            if (session.historyStore.findMessage(contactEntry, correlationId) != null) {
                session.historyStore.incrementRetry(contactEntry, correlationId, false, 0)
            }
            if (item != null && history != null)
                history.requeueMessage(item, false, 0, true)
        } else {
            //No failure, save the ids
            val uploadId = upload.uploadId
            val servers = upload.servers
            session.addIncomingHistory(uploadId, "uploaded small", false, false)
            session.historyStore.recordProgress(contactEntry, correlationId, servers, uploadId, mimeType, 2)

            if (item != null && history != null)
                history.setMediaTransferred(item, servers, uploadId, mimeType, 2)
            // Connectivity is checked again because it may have changed during the first upload.
            // Offline, the retry is counted with -1 and the item is requeued instead of sent.
            if (!session.isOnline) {
                item?.setPending(false)
                session.historyStore.incrementRetry(contactEntry, correlationId, false, -1)

                if (item != null && history != null)
                    history.requeueMessage(item, false, -1, true)
            } else {
                // The send command goes out before the thumbnail upload starts. If
                // createImageMessage returns null, the second stage never runs.
                sendLocations(contact, item, correlationId, servers, uploadId, source, timestampNow, timestamp, mimeType, false, role, channelUser?.getName())
                session.addIncomingHistory(uploadId, "uploading large", false, false)
                val secondWorker = session.createImageMessage(scaledFilePath, mimeType, servers, uploadId)
                secondWorker?.execute(session.commandQueue, Runnable {
                    handleLargeUploadResult(item, author, secondWorker, uploadId, contact, correlationId)
                })
            }
        }
    }

    /**
     * Handles the thumbnail upload's result on session.commandQueue. The pending flag is cleared
     * before the user check, so it is cleared even when the rest is skipped. Failure counts a
     * retry with -1 and requeues the item, while success records direction 1 and delivery status
     * 1.
     */
    private fun handleLargeUploadResult(item: RemoteMedia?,
                                        author: String?,
                                        secondWorker: ImageUploadTask,
                                        uploadId: String?,
                                        contact: Contact,
                                        correlationId: String?) {
        val session = session
        val history = session.conversation
        item?.setPending(false)
        if (author == session.userId) {
            if (!secondWorker.isReady) {
                session.addIncomingHistory(uploadId, "failed to upload large", false, true)
                session.historyStore.incrementRetry(contact, correlationId, false, -1)
                if (item != null && history != null)
                    history.requeueMessage(item, false, -1, true)
            } else {
                session.addIncomingHistory(uploadId, "uploaded large", false, false)
                session.historyStore.updateDirection(contact, correlationId, 1)
                if (item != null && history != null)
                    history.setMessageDeliveryStatus(item, 1)
            }
        }
    }

    /**
     * Returns silently when the contact, the full file or the thumbnail is null. The task is
     * queued only while the logger's allowImageMessageEntry value is true, and it captures the
     * current userId for the later user check.
     */
    @AnyThread
    fun queueImageSend(contact: Contact?,
                       fullFilePath: ByteArray?,
                       thumbnail: ByteArray?,
                       source: String?,
                       timestamp: Long,
                       itemId: String?,
                       channelUser: ChannelUser?) {

        if (contact == null || fullFilePath == null || thumbnail == null)
            return

        val session = session
        if (session.logger.allowImageMessageEntry().value as Boolean) {
            val author = session.userId
            session.runOnBackground(SendImageTask(author, this, contact, itemId, channelUser, source, fullFilePath, thumbnail, timestamp))
        }
    }

    companion object {
        /** SmallUploadResultTask's call: handles a small upload's result later, on the sender. */
        @JvmStatic
        fun handleSmallUploadResult(sender: ImageMessageSender, contact: Contact, author: String?, upload: ImageUploadTask,
                                    item: RemoteMedia?, correlationId: String?, mimeType: String?, source: String?,
                                    timestampNow: Long, timestamp: Long, role: String?, channelUser: ChannelUser?,
                                    scaledFilePath: ByteArray?) =
            sender.handleSmallUploadResult(contact, author, upload, item, correlationId, mimeType, source,
                timestampNow, timestamp, role, channelUser, scaledFilePath)

        /**
         * Handles the send worker's result. A missing or inactive contact gets status 1, written
         * to the contact the historyStore finds for the item. A sent result stores the rid and an
         * acknowledged status, and a failed result classifies the error text to choose between
         * retrying and giving up.
         */
        private fun handleSendResult(history: MessageHistory?,
                                     sender: ImageMessageSender,
                                     author: String?,
                                     contact: Contact,
                                     correlationId: String?,
                                     sendWorker: ImageSendWorker,
                                     item: RemoteMedia?,
                                     serverId: String?,
                                     retry: Boolean) {
            // The conversation is compared by identity, so a replaced conversation object also
            // ends the call. This return comes before the flushPending at the end.
            if (history !== sender.session.conversation || author != sender.session.userId)
                return

            val contactEntry = sender.session.settings2.find(contact)
            if (contactEntry == null || !contactEntry.isActiveNow) {
                sender.session.addIncomingHistory(serverId, "failed (contact not found)", retry, true)
                val finishTime = ServerClock.getDeviceTime()
                val foundContact = sender.session.historyStore.findContactFor(item)
                sender.session.historyStore.markStatus(foundContact, correlationId, 1, finishTime)

                if (history != null && item != null) {
                    history.updateItemStatus(item, 1, finishTime)
                }
            } else {
                val messageEntry = sender.session.historyStore.findMessage(contactEntry, correlationId)
                // stillInUse is true only for KIND_USER contacts, and it changes how the error
                // texts below are read.
                val stillInUse = contact.kind == ChatEntry.KIND_USER
                if (sendWorker.isSent) {
                    val rid = sendWorker.getRid()
                    item?.updateCacheKey(contactEntry, rid)

                    sender.session.addIncomingHistory(serverId, "sent", retry, false)
                    val finishTime = ServerClock.getDeviceTime()
                    // Only Channel2 contacts use the worker's recipient count; every other contact
                    // counts as one recipient.
                    val recipientCount = if (contact is Channel2) sendWorker.getRecipients() else 1
                    // Entries already in status 3 or 4 keep that status. Other entries get status
                    // 2 for a ChatUser and 3 otherwise.
                    if (messageEntry != null && messageEntry.status != 3 && messageEntry.status != 4) {
                        sender.session.historyStore.updateAckCount(contactEntry, correlationId, if (contactEntry is ChatUser) 2 else 3, finishTime, recipientCount)
                    }

                    if (history != null && item != null && item.status != 3 && item.status != 4) {
                        history.updateMessageStatus(item, if (contactEntry is ChatUser) 2 else 3, finishTime, sendWorker.getVid(), recipientCount)
                    }
                } else {
                    sender.session.addIncomingHistory(serverId, "failed to send", retry, true)
                    val errorText = sendWorker.getErrorText() ?: ""
                    val noAuth = stillInUse && errorText == "authorise"
                    val noRecipient = !stillInUse && errorText == "no recipient"
                    val userMuted = errorText == "channel_readonly"
                    // For "inbox full" the contact's messages are cleared and retryLater stays
                    // true, but no favourite flag is set and no resend happens. When online, the
                    // item is set back on the contact.
                    val failedAndPurge = errorText == "inbox full"
                    if (failedAndPurge)
                        contactEntry.clearMessages()
                    // "authorise" on a user contact, "no recipient" on a non-user contact,
                    // "channel_readonly", and "muted" on a non-user contact all give retryLater
                    // false, which marks the message failed and sent. An empty error text on any
                    // contact gives true.
                    val retryLater = !noAuth && !noRecipient && !userMuted && (stillInUse || errorText != "muted")
                    if (messageEntry != null && messageEntry.status != 3 && messageEntry.status != 4) {
                        if (!retryLater) {
                            sender.session.historyStore.markFailed(contactEntry, correlationId)
                        } else if (!failedAndPurge)
                            sender.session.historyStore.setFavorite(contactEntry, correlationId, sender.session.isOnline)
                    }

                    if (history != null && item != null && item.status != 3 && item.status != 4) {
                        if (retryLater) {
                            if (!failedAndPurge)
                                history.resendMessage(item, sender.session.isOnline, true)
                            if (sender.session.isOnline && (failedAndPurge || contactEntry.isEmptyContact)) {
                                contactEntry.setItem(item)
                            }
                        } else {
                            history.markMessageSent(item)
                        }
                    }

                    // For user contacts an authorisation error replaces the session contact with a
                    // fresh lookup by name, and any other error updates last seen. Non-user
                    // contacts report any non-empty error text under "image".
                    if (stillInUse) {
                        if (noAuth) {
                            sender.session.setContact(sender.session.settings2.findUser(contactEntry.name))
                        } else {
                            sender.session.updateLastSeen(contactEntry.name)
                        }
                    } else if (!ImageUtils.isEmpty(errorText)) {
                        sender.session.reportError(contactEntry, errorText, null, retry, "image")
                    }
                }
            }

            // Every path past the first guard flushes the pending queue when this is a retry.
            if (retry)
                sender.session.flushPending()
        }

        /**
         * Starts an image send for the current user and the contact found in settings2. It
         * refreshes contacts on any change state, logs two analytics events, adds the outgoing
         * media and inserts a historyStore row. It then starts the first upload, or requeues the
         * item when offline or pending.
         */
        @JvmStatic
        fun sendImageMessage(
            authorId: String?,
            sender: ImageMessageSender,
            contact: Contact,
            itemId: String?,
            channelUser: ChannelUser?,
            source: String?,
            fullFileOriginal: ByteArray?,
            thumbnail: ByteArray?,
            timestamp: Long,
            mimeType: String?
        ) {
            if (authorId != sender.session.userId)
                return
            val contactEntry = sender.session.settings2.find(contact)
            if (contactEntry != null) {
                if (contact != null) {
                    val changeState = contact.changeState
                    if (changeState != Contact.ChangeState.NoChange) {
                        sender.session.refreshContacts()
                    }
                    if (changeState == Contact.ChangeState.ChangedPendingAndNewPending) {
                        sender.session.onPendingChanged()
                    }
                }

                val channel = contactEntry as? Channel2
                // The role is "admin" only for a protected, untrusted channel where the user is
                // not owner, admin or moderator and neither itemId nor channelUser is given.
                // Otherwise it is itemId passed through ImageUtils.emptyToNull.
                val role = if (channel?.isProtected == true && !channel.isTrusted &&
                        !channel.isOwnerAdminOrModerator() &&
                        ImageUtils.isEmpty(itemId) && channelUser == null) {
                    "admin"
                } else {
                    ImageUtils.emptyToNull(itemId)
                }

                val online = sender.session.isOnline
                // Only a Channel2 whose status is not 2 counts as pending, so a ChatUser is never
                // pending here.
                val pending = channel != null && contactEntry.status != 2
                val timestampNow = ServerClock.getDeviceTime()
                val conversationState = sender.session.conversation
                val events = ArrayList<WrappedEvent>()
                val messageSentEvent = AnalyticsEvent("message_sent")
                messageSentEvent.withFlags(64)
                messageSentEvent.putValue("type", "image")
                // Locked contacts are logged as "echo". A contact without a name gets a null
                // to_value.
                var toId = if (contactEntry.isLocked() == true) "echo" else {
                    val name = contactEntry.name
                    if (name != null)
                        hashedUserId(name, null, AppServices.getProxy())
                    else
                        null
                }
                messageSentEvent.putValue("to_value", toId)
                messageSentEvent.putValue("to", contactEntry.label)
                messageSentEvent.putValue("source", source ?: "unknown")
                events.add(WrappedEvent(messageSentEvent))

                val messageSentEvent2 = AnalyticsEvent("app_message_sent")
                messageSentEvent2.withFlags(4)
                messageSentEvent2.clearDefaultFlag()
                messageSentEvent2.putValue("type", "image")
                messageSentEvent2.putValue("to", contactEntry.label)
                events.add(WrappedEvent(messageSentEvent2))

                for (event in events) {
                    AppServices.getLogger().logEvent(event)
                }

                val fullMessage = conversationState?.addOutgoingMedia(contactEntry,
                    role,
                    channelUser?.getName(),
                    fullFileOriginal,
                    thumbnail,
                    source,
                    timestampNow,
                    timestamp,
                    mimeType,
                    0,
                    online && !pending)
                sender.session.eventBus.onPresenceChanged(OutgoingMessage(contactEntry, fullMessage))
                // Without a conversation, or when addOutgoingMedia returns null,
                // HistoryQueue.appId is used so the historyStore row still has an id.
                val messageId = fullMessage?.id ?: HistoryQueue.appId
                sender.session.historyStore.insertMessage(contactEntry, itemId, channelUser?.getName(), timestampNow, null, messageId, source, fullFileOriginal, thumbnail, mimeType)

                // Channel messages get status 1 when the user is owner, admin or moderator, or
                // when the contact's messageCount is not 3.
                if (fullMessage != null && channel != null && (channel.isOwnerAdminOrModerator() || contactEntry.messageCount != 3) && conversationState != null)
                    conversationState.updateMediaStatus(fullMessage, 1, null, null)

                if (online && !pending) {
                    fullMessage?.setPending(true)
                    sender.session.addIncomingHistory(null, "uploading small", false, false)
                    // The first upload sends fullFileOriginal. The thumbnail rides in SmallUploadResultTask
                    // and is uploaded second.
                    val firstWorker = sender.session.createImageMessage(fullFileOriginal, mimeType, null, null)
                    firstWorker?.execute(sender.session.commandQueue,
                            ImageMessageSender.SmallUploadResultTask(sender, contact, authorId, firstWorker, fullMessage, messageId, mimeType, source,
                                    timestampNow, timestamp, role, channelUser, thumbnail))
                } else {
                    //Can't upload it while not online
                    sender.session.addIncomingHistory(null, "can't upload while not online", false, true)
                    // The retry is counted only when the row inserted above can be found again.
                    sender.session.historyStore.findMessage(contactEntry, messageId)?.run { sender.session.historyStore.incrementRetry(contactEntry, messageId, false, 0) }
                    if (fullMessage != null && conversationState != null)
                        conversationState.requeueMessage(fullMessage, false, 0, sender.session.isOnline)
                }
            }
        }

    }

    /**
     * The Runnable given to the first upload worker. It forwards every captured value to
     * handleSmallUploadResult, and its scaledFilePath holds the thumbnail passed in by
     * sendImageMessage.
     */
    private class SmallUploadResultTask(val sender: ImageMessageSender, val contact: Contact, val author: String?, val firstWorker: ImageUploadTask, val fullMessage: RemoteMedia?, val correlationId: String?,
                               val mimeType: String?,
                               val source: String?,
                               val timestampNow: Long,
                               val timestamp: Long,
                               val role: String?,
                               val channelUser: ChannelUser?,
                               val scaledFilePath: ByteArray?) : Runnable {
        override fun run() {
            sender.handleSmallUploadResult(contact, author, firstWorker, fullMessage, correlationId, mimeType, source, timestampNow, timestamp, role, channelUser, scaledFilePath)
        }

    }
}
