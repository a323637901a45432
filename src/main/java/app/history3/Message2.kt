/*
 * Describes one history message as the store and loaders see it. Read-only properties cover
 * identity, timing, status, transfer progress and review state, and setters cover the fields that
 * change after creation. MessageHistory lookups and updates pass these messages around. In the
 * shown loader, only type and serverTime are read when counting messages. Helper queries check
 * origin by contact, expiry against a given server time and placement within a position range.
 */
package app.history3

import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.ContactList

interface Message2 {
    val address: String?
    val author: ChannelUser?
    val caption: String?
    val text: String?
    val channelUser: String?
    val downloaded: Int
    val emergencyId: String?
    val errorCode: Int
    val id: String?
    val isAllowAdd: Boolean
    val isDeleted: Boolean
    val isDelayed: Boolean
    val isEncrypted: Boolean
    val isDownloaded: Boolean
    val isEmpty: Boolean
    val isHidden: Boolean
    val isIncomingMessage: Boolean
    val isLive: Boolean
    val isRead: Boolean
    val isReviewed: Boolean
    val isSelected: Boolean
    val isServerIdSearch: Boolean
    val isSynced: Boolean
    val isValidStatusMessage: Boolean
    val location: String?
    val mediaUrl: String?
    val position: Int
    val priority: Int
    val progress: Int
    val reviewer: String?
    val retries: Int
    val retryCount: Int
    val serverId: String?
    val serverTime: Long
    val size: Int
    val source: String?
    val status: Int
    val statusCode: Int
    val subchannelName: String?
    val timeReceived: Long
    val timeSent: Long
    val timeTaken: Long
    val timestamp: Long
    val transferStatus: Int
    val transferredBytes: Int
    /**
     * In filterMessage, type 65536 always scores 1, even in a group chat.
     */
    val type: Int
    val recipients: Int
    val voteRecipients: Int
    val recordingId: Long
    fun setDownloaded(value: Int)
    fun setRetryCount(value: Int)
    fun setTransferStatus(value: Int)
    fun setIncoming(value: Boolean)
    fun setSubchannel(value: String?)
    fun setLive(value: Boolean)
    fun setText(value: String?)
    fun setDelivered(value: Boolean)
    fun setPriority(value: Int)
    fun setReviewer(value: String?)
    fun setServerId(value: String?)
    fun setContentType(value: String?)
    fun setFileName(value: String?)
    fun setTimeTaken(value: Long)
    fun setReviewed(value: Boolean)
    fun setSize(value: Int)
    fun setStatusCode(value: Int)
    fun setTimeSent(value: Long)
    fun setTimeReceived(value: Long)
    fun setType(value: Int)
    fun setVoteId(value: String?)
    fun setRecordingId(value: Long)
    fun clearTransfer()
    fun findContact(contactList: ContactList?): Contact?
    fun hasId(id: String?): Boolean
    fun isExpired(serverTime: Long): Boolean
    fun isFromContact(contact: Contact?): Boolean
    fun isInRange(position: Int, size: Int): Boolean
    fun isSent(): Boolean
    fun setTimes(count: Int, time: Long)
}
