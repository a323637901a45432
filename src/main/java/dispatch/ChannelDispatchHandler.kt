package dispatch

import app.calls.CallChannel
import app.calls.CallUpdateListener
import app.chat.AppServices
import app.chat.writeText
import app.contacts.model.Contact
import app.ui.AppGlobals
import app.history2.BaseItem
import app.history2.HistoryQueue
import app.history2.RecordInfo
import app.history2.RecordSync
import app.history2.DownloadTask
import app.history2.SavedPlace
import app.history2.SavedTrack
import app.history2.TaskThrottle
import app.message.BaseMessage
import app.message.ChatMessage
import app.message.LocationMessage
import app.message.MediaMessage
import app.message.HistoryItem
import app.messaging.MessageFilter
import app.messaging.MessageInfo

/**
 * Queues downloads for messages of sequential call channels whenever the call store updates.
 */
class ChannelDispatchHandler(private val chatManager: HistoryQueue?, private val downloadQueue: TaskThrottle, private val messageSink: MessageFilter<MediaMessage>) : CallUpdateListener {

    private fun dispatchMessage(message: BaseMessage) {
        if (message.mediaData == null) {
            AppGlobals.logSink.info("($TAG) No url provided for message from ${message.authorChannelUser}")
        } else {
            // A non-null item means the message is already recorded, so it is neither converted
            // nor downloaded again.
            val existingItem = chatManager?.addItemForAccount(message.contact, message.authorChannelUser?.getName(), message.id, (message as? ChatMessage)?.recordId ?: -1L)
            if (existingItem != null) {
                writeText("($TAG) Not downloading message from ", message.mediaData.orEmpty(), " (message exists)", AppGlobals.logSink)
                return
            }

            // These types are checked before MediaMessage, so a message matching both takes the
            // chat branch.
            val chat: BaseItem? = when (message) {
                is MessageInfo -> DownloadTask(message)
                is HistoryItem -> SavedTrack(message)
                is LocationMessage -> SavedPlace(message)
                else -> null
            }

            if (chat != null) {
                chatManager?.removeChat(chat)
            } else if (message is MediaMessage) {
                messageSink.matches(message)
            } else {
                when (message) {
                    is ChatMessage -> {
                        // In the slots that HistoryRequest fills and RecordSync reads: the time
                        // first, the length as the channel, the record's id as the start time.
                        val chatInfo = RecordInfo(
                                message.sentTime,
                                message.authorChannelUser?.getName() ?: message.contact.getName(),
                                message.subchannel,
                                "audio",
                                AppServices.getCodec().getCodecName(message.type),
                                message.header,
                                message.duration,
                                -1,
                                message.key,
                                message.mediaData,
                                null,
                                null,
                                null,
                                0,
                                null,
                                message.recordId,
                                0,
                                0,
                                message.serverTime
                        )
                        // The record is synced before the download is queued. Both casts throw
                        // ClassCastException if the contact is not a Contact.
                        RecordSync.syncRecord(chatInfo, null, message.contact as Contact)
                        downloadQueue.submit(chatInfo, message.mediaData, message.contact as Contact, NoOpListener.INSTANCE)
                    }
                    else -> AppGlobals.logSink.info("($TAG) Unable to attempt download for $message")
                }
            }
        }
    }

    override fun onUpdate(channel: CallChannel) {
        val store = channel.callStore
        // Updates are ignored without chatManager or when the store is not sequential.
        if (store?.sequential == true && chatManager != null) {
            // Holding the queue lock across the loop and the release keeps other code that locks
            // downloadQueue from seeing a half-filled batch.
            synchronized(downloadQueue) {
                val messages = channel.callStore?.flatMap { it.messages }
                messages?.forEach { dispatchMessage(it) }
                downloadQueue.release()
            }
        }
    }

    companion object {
        private const val TAG = "DISPATCH"
    }
}
