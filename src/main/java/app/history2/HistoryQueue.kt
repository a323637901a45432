package app.history2

import android.os.ConditionVariable
import app.channel.BaseChannelUser
import app.channel.Channel2
import app.channel.ChatEntry
import app.chat.SessionManager
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.core.Scheduler
import app.core.ServerClock
import app.core.Signal
import app.core.TaskDispatcher
import app.core2.ArrayList2
import app.core2.TimerManager
import app.core2.historyDir
import app.history3.Message2
import app.icons.FileNode
import app.settings2.SettingEntry
import app.ui.ItemNameResolver
import app.ui.Logger
import app.ui.SyncController
import app.util2.BooleanHolder
import app.util2.SortedObjectList
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The message history of a client: the stored items of every conversation, their unread state
 * and the queue of messages waiting to be (re)sent.
 *
 * Items are kept in memory, newest last; once the history storage is open they
 * are also indexed in its ItemStore, voice data goes to its StreamBuffer and images to its
 * ImageCache. Subclasses (app.chat.HistoryLoader) hand the changes on through the protected hooks.
 */
open class HistoryQueue : MessageHistory {
    private val client: SessionManager?
    private val logger: Logger?
    private val fromName: String?
    private val fromOrganization: String?
    private val resolver: ItemNameResolver?

    /** Every item, oldest first; guarded by itself. */
    private val items = ArrayList<BaseItem>()
    private val listeners = CopyOnWriteArrayList<HistoryItemHandler>()

    /** Images on screen, by id, held until releaseImages. */
    private val keptImages = HashMap<String, FileNode>()
    private val taskGate = ConditionVariable()
    private var store: ItemStore? = null
    private var storage: StreamBuffer? = null
    private var mediaStore: ImageCache? = null
    private var baseUrl: String? = null
    private var imageLimit = 0
    private var loadTask: HistoryLoadTask? = null

    @Volatile
    private var started = false

    @Volatile
    private var stopped = false

    @Volatile
    var isLoading = false
        private set

    @Volatile
    private var deleting = false

    override val id: String = appId

    /**
     * Unread items over all conversations; sent to the server as "cr" with the status.
     */
    @Volatile
    final override var unreadCount = 0
        private set

    constructor(client: SessionManager) {
        this.client = client
        this.logger = null
        this.fromName = null
        this.fromOrganization = null
        this.resolver = null
    }

    protected constructor(
        logger: Logger?,
        fromName: String?,
        fromOrganization: String?,
        addGeolocationToImages: Boolean,
        addWatermarkToImages: Boolean,
        downsampleImages: Boolean,
        resolver: ItemNameResolver?
    ) {
        this.client = null
        this.logger = logger
        this.fromName = fromName
        this.fromOrganization = fromOrganization
        this.resolver = resolver
    }

    // Hooks: what a subclass does with the changes.

    /** Items removed, added and updated in one step. */
    protected open fun saveBatch(queue: HistoryQueue, removed: Array<Any>?, added: Array<Any>?, updated: Array<Any>?) {}

    protected open fun onStopped(queue: HistoryQueue) {}

    /** A media item whose data is to be uploaded. */
    protected open fun uploadMedia(queue: HistoryQueue, item: RemoteMedia, data: ByteArray?, image: Boolean, path: String?) {}

    /** Messages to be sent to the server. */
    protected open fun onBatchReady(queue: HistoryQueue, items: Array<Any>) {}

    protected open fun onQueueEmpty(queue: HistoryQueue) {}

    protected open fun onStart(queue: HistoryQueue) {}

    protected open fun onItemsStarted(queue: HistoryQueue, items: SortedObjectList) {}

    protected open fun onVoiceChanged(queue: HistoryQueue, message: Message2) {}

    protected open fun onItemReady(queue: HistoryQueue, item: BaseItem) {}

    protected open fun getTargetOf(message: Message2?): Contact? = null

    /**
     * A load of one item by id; onLoaded gets the item, or null when there is none.
     */
    abstract class RequestTask(
        val contact: Contact?,
        val incoming: Boolean,
        val typeMask: Int,
        val maxCount: Int,
        val itemId: String?,
        val serverId: String?,
        val emergencyId: String?,
        val counter: ItemCounter?,
        val callback: Runnable?
    ) {
        protected abstract fun onLoaded(baseItem: BaseItem?)

        fun deliver(item: BaseItem?) = onLoaded(item)
    }

    // Item bookkeeping.

    private fun snapshot(): List<BaseItem> = synchronized(items) { ArrayList(items) }

    private fun byName(item: BaseItem, name: String?): Boolean =
        name == null || BaseItem.equalsIgnoreCaseNullable(item.title, name)

    private fun add(item: BaseItem): BaseItem {
        // Stored first, so an item the queue shows is on the device too.
        save(item)
        synchronized(items) {
            // In time order, as the stored items are (loaded): a record of the server's history
            // comes in after newer items.
            items.add(items.indexOfLast { BaseItem.sizeOrder().compare(it, item) <= 0 } + 1, item)
            if (item.isIncomingMessage && !item.isRead) {
                unreadCount++
            }
        }
        for (listener in listeners) {
            listener.handle(item)
        }
        onItemReady(this, item)
        saveBatch(this, null, arrayOf(item), null)
        return item
    }

    private fun save(item: BaseItem) {
        val buffer = storage
        if (buffer != null || mediaStore != null) {
            item.writeTo(buffer, mediaStore)
        }
        store?.bind(item, buffer, mediaStore)
    }

    private fun changed(item: BaseItem) {
        val buffer = storage
        if (buffer != null || mediaStore != null) {
            item.writeTo(buffer, mediaStore)
        }
        // The index's delete rewrites the item's row; its update removes rows.
        store?.delete(item)
        saveBatch(this, null, null, arrayOf(item))
    }

    private fun drop(item: BaseItem?): Boolean {
        if (item == null) {
            return false
        }
        val removed = synchronized(items) {
            val i = items.indexOfFirst { it === item || it.sameId(item) }
            if (i < 0) {
                null
            } else {
                val old = items.removeAt(i)
                if (old.isIncomingMessage && !old.isRead && unreadCount > 0) {
                    unreadCount--
                }
                old
            }
        } ?: return false
        store?.update(ArrayList2(removed))
        if (removed is RemoteMedia) {
            mediaStore?.removeEntry(removed)
        }
        saveBatch(this, arrayOf(removed), null, null)
        return true
    }

    private inline fun <reified T : BaseItem> find(match: (T) -> Boolean): T? =
        snapshot().lastOrNull { it is T && match(it) } as T?

    fun getItemById(id: String?): BaseItem? = if (id == null) null else find<BaseItem> { it.hasId(id) }

    /** The item stored under an id made by BaseItem.makeId, if any. */
    fun createItemById(id: String?): BaseItem? = getItemById(id)

    /**
     * The item of the message that a record of the server's history stands for (RecordSync), by
     * the record's id (rid): the contact's item that keeps it as its recording id, or the voice
     * message sent under it (its key, OutgoingMessage.onConnected).
     */
    fun findRecord(contact: Contact, rid: Long): BaseItem? {
        val key = BaseItem.buildKey(contact, rid)
        return find<BaseItem> { key == it.checksum || (it.isFromContact(contact) && it.recordingId == rid) }
    }

    // MessageHistory.

    override fun clearMessageCache() {
        releaseImages()
        mediaStore?.trimAll()
    }

    fun isDeleting(): Boolean = deleting

    /** The history can be shown: it is not loading and not stopped. */
    fun isLoaded(): Boolean = !stopped && !isLoading

    /**
     * A dispatch call's entry (CallHistoryEntry) of this type, which the history holds already, with
     * its caller; null for none, and DispatchEventHandler stores its own entry (removeChat), so a
     * call keeps one entry a type.
     */
    override fun createCallMessage(type: Int, callId: Long, channel: String?, caller: String?, incoming: Boolean, timestamp: Long): BaseItem? {
        val item = find<CallHistoryEntry> { it.type == type && it.recordingId == callId } ?: return null
        if (caller != null) item.setContentType(caller)
        changed(item)
        return item
    }

    override fun createContactChat(contact: ChatEntry, displayName: String): BaseItem =
        add(ContactHistoryEntry(contact, displayName))

    override fun deleteMessage(item: Message2?) {
        drop(item as? BaseItem)
    }

    override fun deleteMessages(items: List<Message2>?, callback: Runnable?) {
        deleting = true
        try {
            items?.forEach { deleteMessage(it) }
        } finally {
            deleting = false
        }
        callback?.run()
    }

    override fun findCallRecord(channel: String?, sid: String?, incoming: Boolean): SavedTrack? =
        find { byName(it, channel) && it.serverId == sid && it.isIncomingMessage == incoming }

    override fun findChannelCall(channel: String?, sid: String?, incoming: Boolean): DownloadTask? =
        find { byName(it, channel) && !it.enabled && it.serverId == sid && it.isIncomingMessage == incoming }

    override fun findUserCall(user: String?, sid: String?, incoming: Boolean): DownloadTask? =
        find { byName(it, user) && it.enabled && it.serverId == sid && it.isIncomingMessage == incoming }

    override fun findEmergencyMessage(type: Int, emergencyId: String?): BaseItem? =
        find<BaseItem> { it.readCount == type && emergencyId != null && emergencyId == it.emergencyId }

    override fun findMessage(sid: String?, incoming: Boolean): RemoteMedia? =
        find { sid != null && it.serverId == sid && it.isIncomingMessage == incoming }

    override fun findMessageById(sid: String?): RemoteMedia? = find { sid != null && it.hasId(sid) }

    override fun findUserMessage(user: String?, sid: String?, incoming: Boolean): SavedPlace? =
        find { byName(it, user) && (sid == null || it.hasId(sid)) && it.isIncomingMessage == incoming }

    override fun findVoiceCall(user: String?, sid: String?, incoming: Boolean): SavedTrack? =
        find { byName(it, user) && it.enabled && it.serverId == sid && it.isIncomingMessage == incoming }

    /** Bytes of voice data in the history storage. */
    val storageUsage: Long
        get() = storage?.dataLength?.toLong() ?: 0L

    /** Images in the history. */
    val imageCount: Int
        get() = snapshot().count { it is RemoteMedia }

    /** The stored history is still being read: the screens show it as loading (HistoryRequestTask). */
    override fun hasMessages(): Boolean = isLoading

    override fun hasMessagesBefore(oldestTimestampMs: Long): Boolean =
        snapshot().any { it.created < oldestTimestampMs }

    override fun hasMessagesOfType(type: Int, contact: Contact, max: Int): Boolean {
        var seen = 0
        for (item in snapshot().asReversed()) {
            if (!item.isFromContact(contact)) continue
            if (item.readCount == type) return true
            if (++seen >= max) break
        }
        return false
    }

    override fun loadMessages(contact: Contact?, maxMessageCount: Int, typeMask: Int, findId: String?, counter: ItemCounter?): MediaPage? {
        val page = ArrayList<BaseItem>()
        var count = 0
        var total = 0
        var found = findId == null
        for (item in snapshot().asReversed()) {
            // The mask is over the items' kinds (readCount: 1 audio, 8 image, 4096 text, ...).
            if (!item.isFromContact(contact) || (item.readCount and typeMask) == 0) continue
            // A negative weight leaves the item out (a call's page counts the call's items 1 and
            // the others -1); 0 takes it without counting it.
            val weight = counter?.countItems(item) ?: 1
            if (weight < 0) continue
            total++
            if (count >= maxMessageCount && found) continue
            page.add(item)
            count += weight
            if (!found && item.hasId(findId)) found = true
        }
        // Newest first: the screens walk a page from its end (ChatController, the oldest row on
        // top) and read its first item as the latest (a call's status, the gallery's last page).
        // The page's second value is the index of the item asked for, -1 for none.
        val selected = if (findId == null) -1 else page.indexOfFirst { it.hasId(findId) }
        return MediaPage(page, selected, page.size < total)
    }

    fun query(contact: Contact?, maxMessageCount: Int, typeMask: Int, findId: String?, counter: ItemCounter?): MediaPage? =
        loadMessages(contact, maxMessageCount, typeMask, findId, counter)

    /** Whether the server's history of a contact can be downloaded now. */
    fun canDownload(contact: Contact?): Boolean = contact != null && !isDownloadPending(contact)

    fun isDownloadPending(contact: Contact?): Boolean = false

    /** A page of one contact's items, as loadMessages gives it. */
    fun getPage(contact: Contact?, maxMessageCount: Int, typeMask: Int, findId: String?, counter: ItemCounter?): MediaPage? =
        loadMessages(contact, maxMessageCount, typeMask, findId, counter)

    /**
     * Clears the history: type -1 drops every item, from the device's store too (the settings'
     * clear-all, a retention of 0, the end of a shift).
     */
    override fun markAllRead(type: Int, flag: Boolean, callback: Runnable?) {
        if (type == -1) {
            snapshot().forEach { drop(it) }
        }
        synchronized(items) {
            if (type == -1) {
                unreadCount = 0
            }
        }
        callback?.run()
    }

    /** Marks one item read, e.g. an image that has been looked at. */
    fun markRead(item: BaseItem?) {
        // Once only: a second mark would count the unread down again and report a change that reloads the gallery.
        if (item == null || !item.isIncomingMessage || item.isHidden) return
        item.setReviewed(true)
        synchronized(items) {
            if (unreadCount > 0) unreadCount--
        }
        changed(item)
    }

    fun markVisible(item: BaseItem?) {
        if (item != null && !item.isHidden) {
            item.setVisible(true)
        }
    }

    fun markViewed(item: BaseItem?) = markRead(item)

    override fun markMessageSent(item: Message2?) {
        val message = item as? BaseItem ?: return
        message.setDelivered(true)
        changed(message)
    }

    override fun updateMessage(item: Message2, flag: Boolean) {
        val message = item as? BaseItem ?: return
        if (flag) {
            for (listener in listeners) {
                listener.handle(message)
            }
        }
        changed(message)
    }

    override fun updateItemStatus(message: Message2?, status: Int, time: Long): Boolean {
        val item = message as? BaseItem ?: return false
        if (item.status == status) return false
        item.setTimes(status, time)
        changed(item)
        return true
    }

    /** The send status of a message and the time it changed (1 failed, 3 delivered). */
    fun updateMessageProgress(message: Message2?, status: Int, time: Long): Boolean = updateItemStatus(message, status, time)

    /** A message that could not be sent: it is tried again later while retries are left, else failed (status 1). */
    override fun setMessageFailed(message: Message2?, online: Boolean) {
        if (!requeueMessage(message, true, -1, online)) {
            updateItemStatus(message, 1, ServerClock.getDeviceTime())
        }
    }

    private fun contactName(contact: Contact?): String? = contact?.getNote()

    override fun addContactAlert(contact: Contact?, primaryText: String, secondaryText: String, time: Long, state: BaseItem.ConnectionState?) {
        add(CallRecordEntry(true, contactName(contact), null, primaryText, appId, time, state))
    }

    override fun addContactEntry(contact: Contact?, author: ChannelUser?, primaryText: String, secondaryText: String, time: Long) {
        add(MessageHistoryEntry(true, contactName(contact), author, arrayOf(primaryText), arrayOf(secondaryText), false, time))
    }

    override fun addContactNotice(contact: Contact?, primaryText: String, secondaryText: String, time: Long) {
        add(MessageHistoryEntry(true, contactName(contact), null, arrayOf(primaryText), arrayOf(secondaryText), true, time))
    }

    override fun updateContactHistory(contact: Contact?, callback: Runnable?) {
        for (item in snapshot()) {
            if (item.isFromContact(contact)) {
                for (listener in listeners) listener.handle(item)
            }
        }
        callback?.run()
    }

    override fun addHistoryItem(item: RateState?) {
        if (item == null) return
        if (getItemById(item.id) != null) {
            changed(item)
            onVoiceChanged(this, item)
        } else {
            add(item)
        }
    }

    /** A stored voice message of a contact, by its message id (every RateState is a received one). */
    fun requestAudioItem(name: String?, messageId: String?, incoming: Boolean): BaseItem? =
        find<RateState> { byName(it, name) && messageId != null && messageId == it.messageId && incoming }

    /** Reads a voice message's data from the storage and hands it to the player. */
    fun addAudioReadJob(item: BaseDownloadTask?, listener: PlaybackListener) {
        if (item == null) return
        TaskDispatcher.dispatch(Runnable {
            var header: ByteArray? = null
            val chunks = ArrayList<ByteArray>()
            var blockSize = 0
            val buffer = storage
            if (buffer != null && item.offset2 != 0 && item.length > 0) {
                val data = ByteArray(item.length)
                if (buffer.read(data, item.offset2, item.length)) {
                    val packer = ShortPacker()
                    var at = 0
                    var first = true
                    while (packer.readFrom(data, at)) {
                        val size = packer.readLow()
                        at += 4
                        if (at + size > data.size) break
                        val block = data.copyOfRange(at, at + size)
                        at += size
                        if (first) {
                            header = block
                            first = false
                        } else {
                            blockSize = packer.readHigh()
                            chunks.add(block)
                        }
                    }
                }
            } else {
                header = item.header
                item.chunks?.let { chunks.addAll(it) }
                blockSize = item.blockSize
            }
            if (listener.isCurrent(item)) {
                listener.onItemLoaded(item, header, blockSize, chunks)
            }
        }, null)
    }

    override fun addHistoryListener(listener: HistoryItemHandler) {
        listeners.addIfAbsent(listener)
    }

    override fun removeHistoryListener(listener: HistoryItemHandler) {
        listeners.remove(listener)
    }

    /** Hands an item to every history listener, e.g. a location once it is shown. */
    fun notifyListeners(item: BaseItem?) {
        if (item == null) return
        for (listener in listeners) listener.handle(item)
    }

    /** A voice message being sent (OutgoingMessage, at its first frame): stored once, its later states update it. */
    override fun registerListener(item: CachedItem?) {
        if (item != null && getItemById(item.id) == null) add(item)
    }

    /**
     * The retention purge (HistoryRetentionPolicy): the items made before the time go, then the
     * callback runs.
     */
    override fun postDelayed(delay: Long, callback: Runnable?) {
        deleteMessages(snapshot().filter { it.created < delay }, callback)
    }

    /** Runs the callback once the delay has passed (a retry's wait). */
    private fun runLater(delay: Long, callback: Runnable) {
        TimerManager.getInstance().submit(delay, object : SyncController.ProgressListener {
            override fun onProgress(generation: Long) = callback.run()

            override fun onComplete(generation: Long) {}
        }, "history")
    }

    /** Looks an item up by id and runs the runnable with it (null when there is none). */
    fun addCallbackTask(id: String?, runnable: ItemRunnable) = addCallbackTask(id, runnable, null)

    fun addCallbackTask(id: String?, runnable: ItemRunnable, scheduler: Scheduler?) {
        LoaderItem(id, runnable, scheduler).deliver(getItemById(id))
    }

    /**
     * Stores an item that was built from a message (the callers hand in new items); an item that
     * is already stored is updated. Ids come from the time an item was made, so an item of another
     * kind under the same id (an alert and an image sent in the same second) is another message.
     */
    override fun removeChat(item: BaseItem) {
        if (find<BaseItem> { it.hasId(item.id) && it.javaClass == item.javaClass } != null) changed(item) else add(item)
    }

    override fun updateMessageStatus(message: BaseItem?, status: Int, time: Long, voteId: String?, recipients: Int): Boolean {
        if (message == null) return false
        if (voteId != null) message.setVoteId(voteId)
        if (recipients > 0) message.setLimit(recipients)
        message.setTimes(status, time)
        changed(message)
        return true
    }

    override fun updateItem(item: BaseItem?, flag: Boolean, value: Int) {
        if (item == null) return
        item.setIntProperty(3, if (flag) 1 else 0)
        item.setPriority(value)
        changed(item)
    }

    /** An image's transfer phase (int slot 1, as the image rows read it): 2 thumbnail stored, 1 done. */
    override fun updateItemValue(item: BaseItem?, value: Int) {
        if (item == null) return
        item.setIntProperty(1, value)
        changed(item)
    }

    fun setItemPriority(item: BaseItem?, value: Int) {
        if (item == null) return
        item.setPriority(value)
        changed(item)
    }

    /**
     * The stored item of a message from a contact (by its id, or its record id when it has one:
     * -1 is none), or null when the message is new.
     */
    fun addItemForAccount(contact: Contact?, author: String?, id: Int, sender: Long): BaseItem? =
        find<BaseItem> { it.isFromContact(contact) && (it.serverId == id.toString() || (sender != -1L && it.recordingId == sender)) }

    override fun updateLocation(item: BaseItem, latitude: Double, longitude: Double, location: String, accuracy: Double, emergencyId: String) {
        item.setDoubleProperty(0, latitude)
        item.setDoubleProperty(1, longitude)
        item.setDoubleProperty(2, accuracy)
        item.setStringProperty(0, location)
        item.setStringProperty(1, emergencyId)
        changed(item)
    }

    private fun channelNames(names: Array<String>?, displayNames: Array<String>?): String? =
        (displayNames ?: names)?.joinToString(", ")

    override fun addChannelInfo(channel: Channel2?, name: String?, member: BaseChannelUser?) {
        add(TitledItem(true, channel?.name, member, name))
    }

    override fun addChannelInvitation(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?, invitedBy: BaseChannelUser?, time: Long) {
        add(ChannelItem(true, channel?.name, invitedBy, channelNames(names, displayNames), true, 0))
    }

    /** Users the account invited to a group (its creation, AdhocConversationHandler): the invitation entry. */
    override fun addChannelMembers(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?) {
        add(MessageHistoryEntry(false, channel?.name, null, names, displayNames, true, 0))
    }

    /** Members who joined, with who added them. */
    fun addChannelMembers(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?, invitedBy: BaseChannelUser?, time: Long) =
        addChannelInvitation(channel, names, displayNames, invitedBy, time)

    fun setChannelMembers(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?) =
        addChannelMembers(channel, names, displayNames)

    fun setChannelTitles(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?) =
        removeChannelMembers(channel, names, displayNames)

    override fun removeChannelMembers(channel: Channel2?, names: Array<String>?, displayNames: Array<String>?) {
        add(ChannelItem(true, channel?.name, null, channelNames(names, displayNames), false, names?.size ?: 0))
    }

    override fun addContactMessage(contact: Contact?, author: ChannelUser?, primaryText: String, secondaryText: String, time: Long, state: BaseItem.ConnectionState?) {
        add(CallRecordEntry(true, contactName(contact), author, primaryText, appId, time, state))
    }

    override fun addTextMessage(text: String?, contact: Contact?, timestamp: Long, arrivalTime: Long, serverId: String?, recordingId: Long, voteId: String?, author: ChannelUser?, recipients: Int, newsId: Long): SavedTrack? {
        if (serverId != null) {
            findMessageText(contact, serverId)?.let { return it }
        }
        val item = SavedTrack(timestamp, appId, true, contactName(contact), contact?.isPrivate() ?: true, author, text, serverId, recipients)
        item.setTimeReceived(arrivalTime)
        item.setRecordingId(recordingId)
        if (voteId != null) item.setVoteId(voteId)
        add(item)
        return item
    }

    private fun findMessageText(contact: Contact?, serverId: String): SavedTrack? =
        find { it.isFromContact(contact) && it.serverId == serverId }

    override fun createTextMessage(text: String?, contact: Contact?, timestamp: Long, live: Boolean, voteId: String?, recipients: Int): SavedTrack? {
        val item = SavedTrack(timestamp, appId, false, contactName(contact), contact?.isPrivate() ?: true, null, text, null, recipients)
        item.setLive(live)
        if (voteId != null) item.setVoteId(voteId)
        add(item)
        return item
    }

    /** The text being sent, as the history shows it: the sending screen's name for createTextMessage. */
    override fun addCallMessage(text: String?, contact: Contact?, timestamp: Long, live: Boolean, voteId: String?, recipients: Int): SyncLock? =
        createTextMessage(text, contact, timestamp, live, voteId, recipients)

    override fun addOutgoingMedia(to: Contact?, subchannel: String?, channelUser: String?, small: ByteArray?, large: ByteArray?, source: String?, timestamp: Long, timeTaken: Long, contentType: String?, downloaded: Int, live: Boolean): RemoteMedia? {
        val item = RemoteMedia(timestamp, source, timestamp)
        item.setContactName(contactName(to))
        // A channel's or group's item, as isFromContact matches it (an incoming one's author marks it).
        item.setContact(to != null && to.isPrivate())
        item.setSubchannel(subchannel)
        item.setTimeTaken(timeTaken)
        // The image command's "sts" and "tts": ImageMessageSender reads them back from the item.
        item.updateCacheKey(to, timestamp)
        item.setLongProperty(1, timeTaken)
        item.setContentType(contentType)
        item.setDownloaded(downloaded)
        item.setLive(live)
        mediaStore?.load(item, small, large)
        add(item)
        if (large != null) {
            uploadMedia(this, item, large, true, null)
        }
        return item
    }

    override fun addIncomingMedia(from: Contact?, author: ChannelUser?, subchannel: String?, channelUser: String?, serverAddresses: Array<String>?, serverId: String?, source: String?, timeSent: Long, timeTaken: Long, contentType: String?, allowAddNew: Boolean, existed: BooleanHolder?, recordingId: Long, transferStatus: Int, reviewed: Int, downloaded: Int, reviewer: String?, serverIdSearch: Boolean): RemoteMedia? {
        val old = if (serverId != null) find<RemoteMedia> { it.isFromContact(from) && it.serverId == serverId } else null
        existed?.flag = old != null
        if (old != null || !allowAddNew) {
            return old
        }
        val item = RemoteMedia(timeSent, appId, contactName(from), author, source)
        item.setSubchannel(subchannel)
        item.setServerId(serverId)
        item.setTimeTaken(timeTaken)
        item.setContentType(contentType)
        item.setRecordingId(recordingId)
        item.setTransferStatus(transferStatus)
        item.setReviewed(reviewed != 0)
        item.setDownloaded(downloaded)
        item.setReviewer(reviewer)
        item.setIncoming(true)
        add(item)
        return item
    }

    override fun updateMediaPreview(message: RemoteMedia?, small: ByteArray?, large: ByteArray?) {
        if (message == null) return
        mediaStore?.load(message, small, large)
        changed(message)
    }

    override fun updateMediaTransfer(message: RemoteMedia?, serverAddresses: Array<String>?, serverId: String?, contentType: String?, transferred: Int) {
        if (message == null) return
        message.setServerId(serverId)
        // Resends read the servers and upload id back (ImageMessageSender, UploadCompletionTask).
        message.setKeywords(serverAddresses)
        message.setEmergencyId(serverId)
        message.setContentType(contentType)
        message.setDownloaded(transferred)
        changed(message)
    }

    override fun updateMediaTransferStatus(message: RemoteMedia?, serverAddresses: Array<String>?, serverId: String?, contentType: String?, transferred: Int, status: Int) {
        if (message == null) return
        message.setTransferStatus(status)
        updateMediaTransfer(message, serverAddresses, serverId, contentType, transferred)
    }

    fun setMediaTransferState(message: RemoteMedia?, serverAddresses: Array<String>?, serverId: String?, contentType: String?, transferred: Int, status: Int) =
        updateMediaTransferStatus(message, serverAddresses, serverId, contentType, transferred, status)

    override fun updateMediaStatus(message: RemoteMedia?, status: Int, text: String?, detail: String?) {
        if (message == null) return
        message.setResult(status, detail)
        if (text != null) message.setDescription(text)
        changed(message)
    }

    override fun updateMediaText(message: RemoteMedia?, text: String?) {
        if (message == null) return
        message.setDescription(text)
        changed(message)
    }

    /** Reads the full picture (full) or its thumbnail from the cache into the view. */
    fun fetchMedia(media: RemoteMedia?, listener: TransferListener?, full: Boolean, download: Boolean): Boolean {
        if (media == null) return false
        return mediaStore?.readEntry(media, full, listener) ?: false
    }

    /** An image that has been shown in full: it no longer counts as unread. */
    fun addFinished(media: RemoteMedia?) = markRead(media)

    /** Holds a reference to an image on screen until releaseImages. */
    fun keepImage(id: String, image: FileNode) {
        val old = synchronized(keptImages) { keptImages.put(id, image.addRef()) }
        old?.release()
    }

    fun releaseImages() {
        val kept = synchronized(keptImages) {
            val all = ArrayList(keptImages.values)
            keptImages.clear()
            all
        }
        for (image in kept) image.release()
    }

    fun delete(media: BaseItem?) = drop(media)

    override fun removeChannel(channel: Channel2?, name: String?) {
        add(TitledItem(false, channel?.name, null, name))
    }

    override fun removeMessage(item: BaseItem?) {
        drop(item)
    }

    override fun removeItem(item: BaseItem?, flag: Boolean) {
        if (drop(item) && flag && item != null) {
            for (listener in listeners) listener.handle(item)
        }
    }

    /** Removes every item of a contact, then runs the callback. */
    fun runWithContact(contact: Contact?, callback: Runnable?) {
        for (item in snapshot()) {
            if (contact != null && item.isFromContact(contact)) drop(item)
        }
        callback?.run()
    }

    override fun removeParticipant(entry: ChatEntry?, name: String?) {
        add(TitledItem(false, entry?.name, null, name))
    }

    private fun event(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean, kind: Int, time: Long) {
        val item = ChannelItem(flag, entry?.name, member, name, true, kind)
        if (time > 0) item.setTimeSent(time)
        add(item)
    }

    override fun addChatEvent(entry: ChatEntry?, name: String?, flag: Boolean) = event(entry, null, name, flag, 0, 0)

    override fun addChatNotice(entry: ChatEntry?, name: String?, flag: Boolean) = event(entry, null, name, flag, 1, 0)

    override fun addChatStatus(entry: ChatEntry?, name: String?, flag: Boolean) = event(entry, null, name, flag, 2, 0)

    override fun addChatEventAt(entry: ChatEntry?, name: String?, flag: Boolean, time: Long) = event(entry, null, name, flag, 0, time)

    override fun addChatNoticeAt(entry: ChatEntry?, name: String?, flag: Boolean, time: Long) = event(entry, null, name, flag, 1, time)

    override fun addMemberEvent(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean, time: Long) = event(entry, member, name, flag, 3, time)

    override fun addMemberNotice(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean, time: Long) = event(entry, member, name, flag, 4, time)

    override fun addMemberStatus(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean) = event(entry, member, name, flag, 5, 0)

    override fun addMemberUpdate(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean) = event(entry, member, name, flag, 6, 0)

    override fun addMemberChange(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean) = event(entry, member, name, flag, 7, 0)

    override fun addMemberRecord(entry: ChatEntry?, member: BaseChannelUser?, name: String?) = event(entry, member, name, false, 8, 0)

    /** A member (here: the user) who left or was blocked for a time (ms): its entry keeps it in seconds, as its row reads it, and is stamped now. */
    fun addMemberLeft(entry: ChatEntry?, member: BaseChannelUser?, name: String?, flag: Boolean, time: Long) =
        event(entry, member, name, flag, (time / 1000).toInt(), 0)

    fun removeMember(entry: ChatEntry?, member: BaseChannelUser?, name: String?) = addMemberRecord(entry, member, name)

    override fun resendMessage(item: Message2, writeToLog: Boolean, serverCall: Boolean) {
        val message = item as? BaseItem ?: return
        if (getItemById(message.id) == null) {
            add(message)
        }
        if (writeToLog) {
            logger?.info("(HISTORY) Resending " + message.id)
        }
        if (serverCall) {
            onBatchReady(this, arrayOf(message))
        }
    }

    override fun requeueMessage(item: Message2?, increaseRetryCount: Boolean, transferred: Int, delay: Boolean): Boolean {
        val message = item as? BaseItem ?: return false
        if (increaseRetryCount) {
            message.setRetryCount(message.retryCount + 1)
        }
        if (message.retryCount >= limitForType(message.type)) {
            return false
        }
        if (transferred >= 0) {
            message.setDownloaded(transferred)
        }
        changed(message)
        val send = Runnable { if (!stopped) onBatchReady(this, arrayOf(message)) }
        if (delay) runLater(message.retryTime.toLong(), send) else send.run()
        return true
    }

    /** The retries of a contact's messages start again from zero. */
    fun resetRetries(contact: Contact?) {
        for (item in snapshot()) {
            if (item.isFromContact(contact) && !item.isIncomingMessage && !item.isSent) item.setRetryCount(0)
        }
    }

    /** Sends the given unsent messages again. */
    fun retryItems(items: Collection<*>?) {
        val unsent = items?.filterIsInstance<BaseItem>()?.filter { !it.isSent } ?: return
        if (unsent.isNotEmpty()) onBatchReady(this, unsent.toTypedArray())
    }

    override fun addLocationEvent(timestamp: Long, live: Boolean, contact: Contact?, latitude: Double, longitude: Double, reverseGeocodedLocation: String?, accuracy: Double, emergencyId: String?): SavedPlace? {
        val item = SavedPlace(timestamp, appId, live, contactName(contact), contact?.isPrivate() ?: true, null, latitude, longitude, reverseGeocodedLocation, accuracy, emergencyId)
        add(item)
        return item
    }

    override fun stop() {
        if (stopped) return
        stopped = true
        store?.close()
        storage?.close()
        onStopped(this)
    }

    /** Where the history storage lives; null until the client set it. */
    fun getBaseUrl(): String? = baseUrl

    /**
     * Opens an account's stored history, in its folder of the app's history folder: HistoryLoadTask
     * reads the index on its own thread (voiceSize is the voice data's room in MB). The folder that
     * is open already changes nothing; another account's closes it and empties the queue first.
     */
    fun open(accountId: String, voiceSize: SettingEntry<Int>, imageLimit: Int) {
        val folder = File(historyDir() ?: return, accountId).path + "/"
        if (folder == baseUrl) return
        if (baseUrl != null) {
            loadTask?.cancel()
            store?.close()
            storage?.close()
            store = null
            storage = null
            mediaStore = null
            synchronized(items) {
                items.clear()
                unreadCount = 0
            }
        }
        baseUrl = folder
        this.imageLimit = imageLimit
        started = true
        isLoading = true
        onStart(this)
        val task = HistoryLoadTask(this, voiceSize)
        loadTask = task
        task.startTask()
    }

    /** The stored items are read: they join the queue (oldest first) and the subclass hears of them. */
    private fun loaded(stored: SortedObjectList) {
        synchronized(items) {
            for (o in stored) {
                val item = o as BaseItem
                if (items.none { it.sameId(item) }) {
                    items.add(item)
                    if (item.isIncomingMessage && !item.isRead) unreadCount++
                }
            }
            items.sortWith(BaseItem.sizeOrder())
        }
        isLoading = false
        onItemsStarted(this, stored)
        onQueueEmpty(this)
    }

    /**
     * The folder of an older history, moved into the base folder once: the account's folder in the
     * shared storage's history folder (FileStorage.getTempFile), where the base folder is in the app's own.
     */
    fun buildPublicUrl(): String? {
        val legacy = app.chat.AppServices.getPresence()?.getTempFile("history") ?: return null
        return File(legacy, File(baseUrl ?: return null).name).path + "/"
    }

    companion object {
        /**
         * How many times a message is tried before it shows as failed; the same for every type.
         */
        private const val RETRY_LIMIT = 3

        /**
         * A new id for a history item or a message that has none yet: 32 hex digits, the length
         * BaseItem keeps as given.
         */
        @JvmStatic
        val appId: String
            get() = UUID.randomUUID().toString().replace("-", "")

        @JvmStatic
        fun generateId(): String = appId

        @JvmStatic
        @JvmName("getLimitForType")
        fun limitForType(type: Int): Int = RETRY_LIMIT

        /** Removes the stored history of an account. */
        @JvmStatic
        fun deleteHistory(userName: String?, networkUrl: String?) {
            if (networkUrl != null) {
                StreamBuffer.deleteStorage(networkUrl)
                ImageCache.clearDirectory(networkUrl)
            }
        }

        @JvmStatic
        fun getTaskGate(queue: HistoryQueue): ConditionVariable = queue.taskGate

        @JvmStatic
        fun getStore(queue: HistoryQueue): ItemStore? = queue.store

        @JvmStatic
        fun setStore(queue: HistoryQueue, store: ItemStore?) {
            queue.store = store
        }

        @JvmStatic
        fun baseUrlOf(queue: HistoryQueue): String? = queue.baseUrl

        @JvmStatic
        fun setStorage(queue: HistoryQueue, storage: StreamBuffer?) {
            queue.storage = storage
        }

        @JvmStatic
        fun setMediaStore(queue: HistoryQueue, cache: ImageCache?) {
            queue.mediaStore = cache
        }

        @JvmStatic
        fun clearStarted(queue: HistoryQueue) {
            queue.started = false
        }

        @JvmStatic
        fun getImageLimit(queue: HistoryQueue): Int = queue.imageLimit

        /**
         * The load task's work once the storage is open: the index's items join the queue unless
         * the task was cancelled (another account's history opened meanwhile).
         */
        @JvmStatic
        fun runHistory(queue: HistoryQueue, cancel: Signal, buffer: StreamBuffer, cache: ImageCache, onDone: Runnable?) {
            cache.open()
            val stored = getStore(queue)?.loadItems(null, null, null, null, null, null, null)
            if (stored != null && !cancel.isSet) {
                queue.loaded(stored)
            }
            onDone?.run()
        }
    }
}
