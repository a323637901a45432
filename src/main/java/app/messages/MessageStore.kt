/*
 * Declares the storage contract for chat history. Each operation addresses an entry through its
 * owning contact, given as a Contact or a ChatEntry, plus a historyId or serverId. It covers
 * inserting the different item kinds, changing status, read, direction, delivery and retry state,
 * recording transfer progress, and looking up or removing entries. Only markUnauthorized has a
 * body, which delegates to markFailed. Several updates return Boolean, and lookups return nullable
 * ChatItem or Contact results that callers must check.
 */
package app.messages

import androidx.annotation.WorkerThread
import app.channel.ChatEntry
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.contacts.model.ContactBase
import app.history2.BaseItem
import app.history3.Message2
import app.util2.BooleanHolder

interface MessageStore {

    /**
     * setFavorite and updateDirection take a Contact, while setFlag, setRead and updateStatus take
     * a ChatEntry; callers need the matching type.
     */
    fun setFavorite(contact: Contact?, historyId: String?, flag: Boolean)
    fun setFlag(contact: ChatEntry?, historyId: String?, flag: Boolean, bit: Int)
    fun setRead(contact: ChatEntry?, historyId: String?, read: Boolean)
    fun updateDirection(contact: Contact?, historyId: String?, direction: Int)
    /**
     * Takes both the local historyId and the serverId, so either may be what the implementation
     * matches on.
     */
    fun updateStatus(contact: ChatEntry?, timestamp: Long, historyId: String?, serverId: String?, status: Int)
    /**
     * Records an outgoing call alert (type 2) of the given level sent to recipientCount users.
     */
    fun addOutgoing(contact: ChatEntry?, timestamp: Long, text: String?, historyId: String?, level: Int, recipientCount: Int)
    /**
     * Each of these updates returns a Boolean outcome for the caller to check.
     */
    fun updateAckCount(contact: Contact?, historyId: String?, status: Int, time: Long, recipients: Int): Boolean
    fun updateRetry(contact: ChatEntry?, timestamp: Long, historyId: String?, serverId: String?, direction: Int, status: Int)
    fun incrementRetry(contact: Contact?, historyId: String?, increaseRetryCount: Boolean, transferred: Int): Boolean
    fun markStatus(contact: Contact?, historyId: String?, status: Int, time: Long): Boolean
    @WorkerThread
    fun flushPending()

    fun removeMessage(contact: ChatEntry?, historyId: String?)
    fun discard(item: ChatItem)
    fun removeItem(contact: Contact?): Boolean
    /**
     * Removes every entry (the end of a shift clears the recents).
     */
    fun clear()
    /**
     * The shifts of a shared device (ShiftManager hands itself over).
     */
    fun setShiftRepository(repository: account.ShiftRepository)
    /**
     * Returns null when nothing is found, as do the other find methods.
     */
    fun findByServerId(contact: ChatEntry?, serverId: String?): ChatItem?

    fun insertMessage(
        contact: ChatEntry?,
        historyId: String?,
        fileId: String?,
        timestamp: Long,
        senderName: String?,
        senderId: String?,
        type: String?,
        key: ByteArray?,
        iv: ByteArray?,
        sourceId: String?
    )
    fun insertIncoming(
        contact: Contact?,
        text: String?,
        historyId: String?,
        timestamp: Long,
        sender: String?,
        direction: Int,
        unread: Int,
        recipientId: String?
    )
    fun findLastMessage(contact: Contact?): ChatItem?
    fun deleteOlder(contact: Contact?, before: Long, query: String?, location: String?)
    fun findContact(contactId: String?): Contact?
    fun getAllPending(): ArrayList<ContactBase?>

    fun findMessage(contact: Contact?, historyId: String?): ChatItem?
    fun findContactFor(item: Message2?): Contact?

    fun saveAttachment(
        contact: Contact?,
        timestamp: Long,
        sender: ChannelUser?,
        historyId: String?,
        caption: String?,
        type: BaseItem.ConnectionState?
    )
    fun saveMultiPart(
        contact: ChatEntry?,
        timestamp: Long,
        historyId: String?,
        id: String?,
        sourceId: String?,
        status: Int,
        user: ChannelUser?,
        type: Int
    )
    fun saveMeta(
        contact: ChatEntry?,
        timestamp: Long,
        historyId: String?,
        contactId: String?,
        authorId: String?,
        user: ChannelUser?,
        type: Int
    )
    fun saveLocation(
        contact: Contact?,
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        address: String?,
        accuracy: Double,
        headline: String?,
        messageId: String?
    )
    fun saveLocationMessage(
        contact: ChatEntry?,
        sender: ChannelUser?,
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        address: String?,
        accuracy: Double,
        text: String?,
        type: String?
    )
    fun saveMediaRef(
        contact: Contact?,
        size: Long,
        thumbnailPath: String?,
        filePath: String?,
        state: BaseItem.ConnectionState?
    )
    fun saveThread(
        contact: Contact?,
        lastSync: Long,
        user: ChannelUser?,
        currentUser: String?,
        filter: String?
    )
    /**
     * userId is a ChannelUser rather than a string, and deviceId is a Long.
     */
    fun saveForward(
        contact: Contact?,
        userId: ChannelUser?,
        deviceName: String?,
        platform: String?,
        deviceId: Long,
        appId: String?,
        group: Int,
        seen: String?
    )

    fun recordProgress(
        contact: Contact?,
        historyId: String?,
        serverAddresses: Array<String?>?,
        serverId: String?,
        contentType: String?,
        transferred: Int
    )
    /**
     * Takes the same transfer fields as recordProgress, but addresses a ChatEntry and adds a
     * status.
     */
    fun recordTransfer(
        contact: ChatEntry?,
        historyId: String?,
        serverAddresses: Array<String?>?,
        serverId: String?,
        contentType: String?,
        transferred: Int,
        status: Int
    )
    /**
     * deviceId here is a Boolean, unlike the Long deviceId of saveForward.
     */
    fun saveThumbnail(
        contact: ChatEntry?,
        name: String?,
        deviceId: Boolean,
        data: ByteArray?
    )
    /**
     * Works on a ChatItem directly rather than on a contact and id; key, iv and ref may all be
     * null.
     */
    fun storeEncryptedBlob(
        item: ChatItem,
        key: ByteArray?,
        iv: ByteArray?,
        ref: BooleanHolder?
    )

    fun markFailed(contact: Contact?, mediaRef: String?)

    /** A message the server refused as not authorised: marked failed like any other. */
    fun markUnauthorized(contact: Contact?, mediaRef: String?) = markFailed(contact, mediaRef)
}
