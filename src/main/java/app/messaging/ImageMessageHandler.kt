/*
 * Handles a parsed image message once MessageHandler lets it through: it logs image-received
 * analytics events, finds or creates the matching history record, and decides whether to report
 * the item as handled. process runs on the caller's thread and schedules updateHistory on the
 * background runner. updateHistory refreshes the stored media status and then either notifies the
 * data callback or records a retry. The status holder given to the constructor reports back to the
 * caller: process sets it to true for a result-code-2 message with no record, or when the item's
 * status is 3 or 4.
 */
package app.messaging

import analytics.WrappedEvent
import app.channel.BaseChannelUser
import app.channel.ChatEntry
import app.core.ServerClock
import app.history2.HistoryQueue
import app.history2.MessageBuilder
import app.history2.MessageHistory
import app.history2.RemoteMedia
import app.message.BaseMessage
import app.message.ImageMessageBase
import app.messages.ChatItem
import app.util2.BooleanHolder

class ImageMessageHandler(
    context: MessagingContext?,
    private val channel: DataCallback,
    private val status: BooleanHolder?,
    private val sessionId: String?,
    private val historyItemFactory: MessageBuilder
) : MessageHandler<BaseMessage>(context) {
    companion object {
        /**
         * Does nothing unless the display name still equals the one process captured and the
         * contact's settings entry is active now. The history record is used only while the
         * context's conversation is still the one process looked at.
         */
        fun updateHistory(
            connectionId: String?,
            context: MessagingContext,
            contact: ChatEntry,
            conversation: MessageHistory?,
            historyItem: RemoteMedia?,
            message: ImageMessageBase,
            existingHistoryItem: BooleanHolder,
            filter: ImageMessageHandler,
            sessionId: String
        ) {
            if (connectionId == context.displayName) {
                val ref = context.settings2.find(contact)
                if (ref != null && ref.isActiveNow()) {
                    val item = if (context.conversation === conversation) {
                        historyItem
                    } else {
                        null
                    }
                    if (item != null) {
                        // While a review is pending, only the media text is updated, and only when
                        // the flag holder is unset. Otherwise the status is written when the new
                        // result code is 1 or the stored one is neither 1 nor 2; for example,
                        // stored 2 and new 2 skips the write.
                        if (message.isReviewPending) {
                            if (!existingHistoryItem.flag && conversation != null) {
                                conversation.updateMediaText(item, filter.sessionId)
                            }
                        } else {
                            val resultCode = item.resultCode
                            if (message.resultCode == 1 || resultCode != 1 && resultCode != 2) {
                                if (conversation != null) {
                                    conversation.updateMediaStatus(
                                        item,
                                        message.resultCode,
                                        message.reviewerName,
                                        message.caption
                                    )
                                }
                            }
                        }
                    }
                    // When a conversation is present, a missing record or a record at position 1
                    // ends the work here.
                    if (conversation != null && (item == null || item.position == 1)) {
                        return
                    }
                    // Status 1 on the record marks a transfer to refresh with the message's
                    // servers and session; without it, a set flag holder ends the work.
                    var requestInProgress = item != null && item.status == 1
                    if (!requestInProgress && existingHistoryItem.flag) {
                        return
                    }
                    if (requestInProgress && conversation != null) {
                        conversation.updateMediaTransferStatus(
                            item,
                            message.altServers,
                            message.sessionId,
                            message.extra,
                            item?.position ?: -1,
                            0
                        )
                    }
                    if (item != null && item.position == 1) {
                        return
                    }
                    // When notifications are possible, the data callback receives the message,
                    // with addToUi true only for a new record or one at position 0. Otherwise a
                    // retry is recorded against the settings entry and the record is updated.
                    if (context.canNotify()) {
                        val addToUi =
                            item == null || item.position == 0
                        filter.channel.onMessageReceived(
                            message,
                            contact,
                            item,
                            addToUi,
                            sessionId,
                            false
                        )
                        return
                    }
                    context.historyStore.incrementRetry(ref, sessionId, false, -1)
                    if (conversation != null) {
                        if (item != null) {
                            conversation.updateItem(item, false, -1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for recipients that are not a ChatEntry, and when inline image data arrives
     * for a message already in the history; MessageHandler then skips the list update.
     */
    public override fun process(item: BaseMessage, context: MessagingContext): Boolean {
        val message = item as ImageMessageBase
        val contact = message.recipient
        val chatQueue = contact as? ChatEntry
        if (chatQueue == null) {
            return false
        }
        val authorUser = message.authorChannelUser as BaseChannelUser?
        val events = WrappedEvent.createImageReceivedEvents(
            chatQueue,
            message.messageTime,
            message.background,
            message.outgoing
        )
        for (event in events) {
            context.preferences.logEvent(event)
        }
        var item: RemoteMedia? = null
        val conversation: MessageHistory? = context.conversation
        if (conversation != null) {
            item = conversation.findMessageById(message.sessionId)
        }
        var historyItem: RemoteMedia? = item
        val existingHistoryItem = BooleanHolder(false)
        // New history records are made only when a conversation exists and the message is not from
        // a channel user whose name matches the local user id.
        if (conversation != null && (message.channel == null || authorUser == null || !authorUser.hasName(
                context.userId
            ))
        ) {
            val imageData: CharSequence? = message.imageData
            if (imageData != null && imageData.isNotEmpty()) {
                if (historyItem != null) {
                    return false
                }
                // The record, UI item and queue update happen inside the readBytes callback, so
                // the outer historyItem stays null in this branch and the later steps see no
                // record.
                channel.readBytes(imageData) { imageBytes ->
                    val historyItem =
                        historyItemFactory.createMessage(message, imageBytes)
                    conversation.removeChat(historyItem)
                    val uIItem = ChatItem(
                        8,
                        chatQueue.id,
                        message.messageTime,
                        true,
                        message.text?.toString(),
                        chatQueue.kind,
                        chatQueue.name,
                        message.authorId ?: "",
                        historyItem.id
                    )
                    uIItem.setAuthor(authorUser?.owner)
                    uIItem.setSubchannel(message.subchannel)
                    uIItem.setChannelUser(message.destinationName)
                    uIItem.setServersAndSession(message.altServers, message.sessionId)
                    uIItem.setSource(message.source)
                    uIItem.setTtsMillis(message.ttsMillis)
                    message.extra
                    uIItem.setDeleteTime(ServerClock.getDeviceTime())
                    uIItem.setMedia(chatQueue)
                    context.historyStore.storeEncryptedBlob(uIItem, imageBytes, imageBytes, null)
                    context.historyStore.updateDirection(
                        chatQueue,
                        historyItem.id,
                        1
                    )
                    val existingHistoryItem2 = BooleanHolder(false)
                    // The queue entry is flagged unless the chat is the database's current contact
                    // and the context is paused.
                    val flagged =
                        !chatQueue.sameAs(context.database.contact)
                                || !context.isPaused
                    val queueWasEmpty =
                        chatQueue.enqueueItem(
                            historyItem,
                            existingHistoryItem2,
                            flagged
                        )
                    // A true result from enqueueItem triggers a contact refresh, and a flag it
                    // sets triggers the pending-changed notice.
                    if (queueWasEmpty) {
                        context.refreshContacts()
                    }
                    if (existingHistoryItem2.flag) {
                        context.onPendingChanged()
                    }
                }
            } else {
                // Without inline data, a record is built from the message alone and passed to
                // removeChat, as in the inline branch.
                historyItem = historyItemFactory.createMessage(message, null)
                conversation.removeChat(historyItem)
            }
        }
        // A result-code-2 message with no record is reported as handled and sets the status
        // holder, without scheduling any history update.
        if (conversation != null && historyItem == null && message
                .resultCode == 2
        ) {
            status?.setFlag(true)
            return true
        }
        // The history key falls back from the record's id, to the conversation's id, to
        // HistoryQueue.appId.
        var historyKey: String = if (historyItem != null) {
            historyItem.id ?: HistoryQueue.appId
        } else {
            if (conversation != null) {
                conversation.id ?: HistoryQueue.appId
            } else {
                HistoryQueue.appId
            }
        }
        // The display name is captured now so that updateHistory can tell whether it changed
        // before the background task ran.
        val connectionId: String? = context.displayName
        val context2 = context
        context2.runOnBackground {
            updateHistory(
                connectionId,
                context2,
                chatQueue,
                conversation,
                historyItem,
                message,
                existingHistoryItem,
                this,
                historyKey
            )
        }
        // Without a record, the stored UI item is looked up by the message's session id to read
        // its status; if neither exists, status 0 leaves the holder false.
        val uiItem: ChatItem? = if (historyItem == null) {
            context.historyStore.findByServerId(
                chatQueue,
                message.sessionId
            )
        } else {
            null
        }
        val itemStatus = if (historyItem != null) {
            historyItem.status
        } else if (uiItem != null) {
            uiItem.status
        } else {
            0
        }
        status?.setFlag(itemStatus == 3 || itemStatus == 4)
        return true
    }
}
