/*
 * Declares the message store behind a chat history. It offers lookups by sender, channel and
 * server id, paged loading by type mask and item counter, creation of text, call, media, location
 * and channel entries, and status, transfer and retry updates. The default methods are built only
 * from abstract ones. Delivery status and added-item notices end in updateMessage. Failed
 * downloads go through requeueMessage and fall back to updateItemStatus, and refused items go
 * straight to updateItemStatus. Listeners are added and removed through matching
 * addHistoryListener and removeHistoryListener calls.
 */
package app.history2

import app.channel.Channel2
import app.channel.BaseChannelUser
import app.channel.ChatEntry
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.history3.Message2
import app.util2.BooleanHolder

interface MessageHistory {
    val id: String
    fun clearMessageCache()
    fun createCallMessage(type: Int, callId: Long, channel: String?, caller: String?, incoming: Boolean, timestamp: Long): BaseItem?
    fun createContactChat(contact: ChatEntry, displayName: String): BaseItem
    fun deleteMessage(item: Message2?)
    fun deleteMessages(items: List<Message2>?, callback: Runnable?)
    fun findCallRecord(channel: String?, sid: String?, incoming: Boolean): SavedTrack?
    fun findChannelCall(channel: String?, sid: String?, incoming: Boolean): DownloadTask?
    fun findUserCall(user: String?, sid: String?, incoming: Boolean): DownloadTask?
    fun findEmergencyMessage(type: Int, emergencyId: String?): BaseItem?
    fun findMessage(sid: String?, incoming: Boolean): RemoteMedia?
    fun findMessageById(sid: String?): RemoteMedia?
    fun findUserMessage(user: String?, sid: String?, incoming: Boolean): SavedPlace?
    fun findVoiceCall(user: String?, sid: String?, incoming: Boolean): SavedTrack?
    fun hasMessages(): Boolean
    fun hasMessagesBefore(oldestTimestampMs: Long): Boolean
    fun hasMessagesOfType(type: Int, contact: Contact, max: Int): Boolean
    /**
     * DefaultHistoryLoader passes its contact, a limit, a mask of -1 or -9, no findId and an
     * ItemCounter that scores each message 0 or 1. The page it gets back may be null.
     */
    fun loadMessages(contact: Contact?, maxMessageCount: Int, typeMask: Int, findId: String?, counter: ItemCounter?): MediaPage?
    fun markAllRead(type: Int, flag: Boolean, callback: Runnable?)
    fun markMessageSent(item: Message2?)

    /**
     * The senders' names for the calls above: an upload's servers and id, the transfer direction
     * (1: done), a failed transfer (tried again while retries are left, else status 1) and an
     * added item shown.
     */
    fun setMediaTransferred(message: RemoteMedia?, serverAddresses: Array<String>?, serverId: String?, contentType: String?, transferred: Int) =
        updateMediaTransfer(message, serverAddresses, serverId, contentType, transferred)

    /**
     * Writes direction into integer property 1 of the item, then passes the item to updateMessage
     * with flag false. A null item is ignored and nothing is written.
     */
    fun setMessageDeliveryStatus(item: BaseItem?, direction: Int) {
        if (item == null) return
        item.setIntProperty(1, direction)
        // Runs after the property write, so the update carries the new direction value.
        updateMessage(item, false)
    }

    /**
     * Hands a failed download to requeueMessage, asking it to raise the retry count and passing
     * online as its delay argument. A null item does nothing.
     */
    fun markDownloadFailed(item: RemoteMedia?, online: Boolean, transferred: Int) {
        // The result of requeueMessage picks the branch: true ends here, and false falls through
        // to the status write.
        if (item != null && !requeueMessage(item, true, transferred, online)) {
            // For example, once requeueMessage returns false, the item ends with status 1 stamped
            // with the current device time.
            updateItemStatus(item, 1, app.core.ServerClock.getDeviceTime())
        }
    }

    /** A message the server refused as not authorised: failed (status 1). */
    fun markUnauthorized(item: BaseItem?) {
        // Unlike markDownloadFailed, there is no retry step, so status 1 is written at once with
        // the device time.
        if (item != null) updateItemStatus(item, 1, app.core.ServerClock.getDeviceTime())
    }

    /**
     * Forwards flag unchanged to updateMessage. Null items are dropped.
     */
    fun notifyAdded(item: BaseItem?, flag: Boolean) {
        if (item != null) updateMessage(item, flag)
    }
    fun updateMessage(item: Message2, flag: Boolean)
    /** A message whose send (or receipt) failed: tried again later while retries are left. */
    fun setMessageFailed(message: Message2?, online: Boolean)
    /**
     * The default methods shown here ignore the Boolean it returns.
     */
    fun updateItemStatus(message: Message2?, status: Int, time: Long): Boolean
    fun addContactAlert(contact: Contact?, primaryText: String, secondaryText: String, time: Long, state: BaseItem.ConnectionState?)
    fun addContactEntry(contact: Contact?, author: ChannelUser?, primaryText: String, secondaryText: String, time: Long)
    fun addContactNotice(contact: Contact?, primaryText: String, secondaryText: String, time: Long)
    fun updateContactHistory(contact: Contact?, callback: Runnable?)
    fun addHistoryItem(item: RateState?)
    fun addHistoryListener(listener: HistoryItemHandler)
    fun removeHistoryListener(listener: HistoryItemHandler)
    fun registerListener(item: CachedItem?)
    fun postDelayed(delay: Long, callback: Runnable?)
    fun removeChat(item: BaseItem)
    /**
     * Unlike updateItemStatus, this also takes a voteId and a recipient count.
     */
    fun updateMessageStatus(message: BaseItem?, status: Int, time: Long, voteId: String?, recipients: Int): Boolean
    fun updateItem(item: BaseItem?, flag: Boolean, value: Int)
    fun updateItemValue(item: BaseItem?, value: Int)
    fun updateLocation(item: BaseItem, latitude: Double, longitude: Double, location: String, accuracy: Double, emergencyId: String)
    fun addChannelInfo(channel: Channel2?, name: String?, member: BaseChannelUser?)
    fun addChannelInvitation(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?, invitedBy: BaseChannelUser?, time: Long)
    fun addChannelMembers(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?)
    fun removeChannelMembers(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?)
    fun addContactMessage(contact: Contact?, author: ChannelUser?, primaryText: String, secondaryText: String, time: Long, state: BaseItem.ConnectionState?)
    fun addTextMessage(text: String?, contact: Contact?, timestamp: Long, arrivalTime: Long, serverId: String?, recordingId: Long, voteId: String?, author: ChannelUser?, recipients: Int, newsId: Long): SavedTrack?
    fun createTextMessage(text: String?, contact: Contact?, timestamp: Long, live: Boolean, voteId: String?, recipients: Int): SavedTrack?
    /** An outgoing text queued to be sent (TextMessageSender); its send marks it in flight. */
    fun addCallMessage(text: String?, contact: Contact?, timestamp: Long, live: Boolean, voteId: String?, recipients: Int): SyncLock?
    fun addOutgoingMedia(to: Contact?, subchannel: String?, channelUser: String?, small: ByteArray?, large: ByteArray?, source: String?, timestamp: Long, timeTaken: Long, contentType: String?, downloaded: Int, live: Boolean): RemoteMedia?
    fun addIncomingMedia(from: Contact?, author: ChannelUser?, subchannel: String?, channelUser: String?, serverAddresses: Array<String>?, serverId: String?, source: String?, timeSent: Long, timeTaken: Long, contentType: String?, allowAddNew: Boolean, existed: BooleanHolder?, recordingId: Long, transferStatus: Int, reviewed: Int, downloaded: Int, reviewer: String?, serverIdSearch: Boolean): RemoteMedia?
    fun updateMediaPreview(message: RemoteMedia?, small: ByteArray?, large: ByteArray?)
    /**
     * setMediaTransferred is a pure pass-through to this method with the same five arguments.
     */
    fun updateMediaTransfer(message: RemoteMedia?, serverAddresses: Array<String>?, serverId: String?, contentType: String?, transferred: Int)
    /**
     * Takes the same arguments as updateMediaTransfer plus an explicit status value.
     */
    fun updateMediaTransferStatus(message: RemoteMedia?, serverAddresses: Array<String>?, serverId: String?, contentType: String?, transferred: Int, status: Int)
    fun updateMediaStatus(message: RemoteMedia?, status: Int, text: String?, detail: String?)
    fun updateMediaText(message: RemoteMedia?, text: String?)
    val unreadCount: Int
    fun removeChannel(channel: Channel2?, name: String?)
    fun removeMessage(item: BaseItem?)
    fun removeItem(item: BaseItem?, flag: Boolean)
    fun removeParticipant(entry: ChatEntry?, name: String?)
    fun addChatEvent(entry: ChatEntry?, name: String?, flag: Boolean)
    fun addChatNotice(entry: ChatEntry?, name: String?, flag: Boolean)
    fun addChatStatus(entry: ChatEntry?, name: String?, flag: Boolean)
    fun addChatEventAt(entry: ChatEntry?, name: String?, flag: Boolean, time: Long)
    fun addChatNoticeAt(entry: ChatEntry?, name: String?, flag: Boolean, time: Long)
    fun addMemberEvent(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean, time: Long)
    fun addMemberNotice(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean, time: Long)
    fun addMemberStatus(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean)
    fun addMemberUpdate(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean)
    fun addMemberChange(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean)
    fun addMemberRecord(entry: ChatEntry?, member: BaseChannelUser?, name: String?)
    fun resendMessage(item: Message2, writeToLog: Boolean, serverCall: Boolean)
    /**
     * In markDownloadFailed, a true result skips the failure-status write.
     */
    fun requeueMessage(item: Message2?, increaseRetryCount: Boolean, transferred: Int, delay: Boolean): Boolean
    fun addLocationEvent(timestamp: Long, live: Boolean, contact: Contact?, latitude: Double, longitude: Double, reverseGeocodedLocation: String?, accuracy: Double, emergencyId: String?): SavedPlace?
    fun stop()
}
