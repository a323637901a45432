/*
 * Keeps the recent-conversation items of the loaded account in memory, keyed by contact id with
 * the newest first. The list is saved as a JSON array under a per-account storage key and rebuilt
 * by loadAccount. The insert and save methods all go through insertEntry into storeEncryptedBlob,
 * which moves or replaces a contact's item at the front. The status methods find a contact's item
 * and change its status, read state and counts only when the given media reference equals its hid.
 * Image bytes are written and read by a background pump thread (runPump), which takes
 * DeletionMarker, SaveRequest and LoadRequest ops from pendingOps and trims pumpQueue. The entries
 * monitor guards the list, the id map, the sort times and both pump queues, and callers wake the
 * pump only after leaving that lock.
 */
package app.messages

import androidx.annotation.WorkerThread
import accounts.Account2
import accounts.AccountManager2
import app.chat.Log2
import app.channel.AdhocChat
import app.channel.Channel2
import app.channel.ChannelGroup
import app.contacts.model.ChannelUser
import app.channel.ChatEntry
import app.channel.ChatUser
import app.contacts.model.Contact
import app.contacts.model.ContactBase
import app.contacts.model.ContactList
import app.contacts.model.ContactListView
import app.contacts.model.ContactNames
import app.core.BaseTask
import app.core.ServerClock
import app.core.Signal
import app.core2.AppStorage
import app.core2.ArrayList2
import app.core2.ImageUtils.isEmpty
import app.history2.BaseItem
import app.history2.BaseItem.ConnectionState
import app.history2.HistoryQueue
import app.history2.RemoteMedia
import app.history2.TransferListener
import app.history3.Message2
import app.icons.FileNode
import app.profile2.TaskQueue
import app.settings2.ConfigAccess
import app.util2.BooleanHolder
import app.util2.SortedObjectList
import app.util2.StringUtils
import org.json.JSONArray
import org.json.JSONException
import java.util.Arrays
import java.util.Collections
import java.util.Hashtable
import java.util.LinkedHashSet

/**
 * featureFlag and the account's own preferences together decide whether repository conversations
 * join the results of getAllPending and findOldest. repositoryProvider supplies the current
 * account's contact list, and accountProvider supplies that account's preferences.
 */
class RecentsManager(
    private val featureFlag: ConfigAccess,
    private val repositoryProvider: ContactListView,
    private val accountProvider: AccountManager2
) : MessageStore {

    /**
     * Receives change notices: onClear after structural changes, onRefresh then onComplete after
     * in-place edits, onItem for each evicted or removed item, and onData from the pump after
     * bytes are stored. While it is null, every notice is dropped.
     */
    private var storage: ChatCallback? = null
    /**
     * Raised under the lock on each insert, removal or trim of entries. syncItems compares it
     * before and after its unlocked contact lookups and starts over if it moved. loadAccount and
     * clearAccount reset it to 0.
     */
    private var changeCount = 0L
    private var account: Account2? = null
    /**
     * Set from the account's isBlocked() in loadAccount. When it is true, syncItems and
     * findItemByKey also try the other of kinds 1 and 3.
     */
    private var fallbackEnabled = false
    /**
     * Sort time for the next item inserted at the front. It counts down so the front item sorts
     * before the rest and entries stays in ascending order for the binary search in indexOfId. It
     * is 0 on an empty list and -1 after a renumbering. Example: after rebuildIndex on three items
     * (0, 1, 2), the next insert gets -1 and headIndex becomes -2.
     */
    private var headIndex = 0
    /**
     * Read only by updatePumpState. While it is true, the pump thread is stopped and is not
     * restarted.
     */
    private var paused = false
    /**
     * Image items whose bytes are kept in storage. loadAccount sorts it with
     * ChatItem.comparator(), and new images are then inserted at index 0. Items moved to the end
     * with sort time Long.MAX_VALUE are waiting for the pump to drop their keys, and the pump cuts
     * the list back to 100 after each save. It is null while no account is loaded. It is set and
     * cleared together with pendingOps, which the !! uses on pendingOps rely on.
     */
    private var pumpQueue: ArrayList2? = null
    /**
     * Stop flag of the current pump thread. A new holder is made on each restart, so a paused
     * thread, which still holds the old holder set to true, leaves its loop.
     */
    private var pumpSignal: BooleanHolder? = null
    /**
     * The pump sleeps on this between batches. Producers read it under the lock and call wakeAll
     * after releasing the lock.
     */
    private var pumpWaiter: Signal? = null
    /**
     * Non-null while a pump thread is meant to run. requestImage queues loads only in that state.
     */
    private var pumpThread: BaseTask? = null
    /**
     * Work for the pump: DeletionMarker, SaveRequest and LoadRequest ops. Producers append under
     * the entries lock, and the pump pops index 0, so ops run in arrival order.
     */
    private var pendingOps: ArrayList2? = null
    /**
     * Told through onContact after removeItem takes out a contact's item. The LinkedHashSet keeps
     * registration order and ignores a listener added twice.
     */
    private val listeners = LinkedHashSet<ContactCallback?>()
    /**
     * Recent items in ascending sort time, with the newest at index 0; each insertion trims it to
     * 100. Its monitor is the single lock for this list, indexById, headIndex, the sort times and
     * both pump queues, and the pump thread takes it too.
     */
    private val entries = ArrayList<ChatItem>()
    /**
     * Maps a contact id to the item's sort time, not to its list position. indexOfId turns that
     * sort time into a position with a binary search.
     */
    private val indexById = Hashtable<String, Int>()
    /**
     * Reusable probe for the binary search. Only its sort time is ever set, and only while the
     * entries lock is held.
     */
    private val searchKey = ChatItem(0, null, 0L, false, null, 0, null, null, null)
    private var accountName = ""
    private var accountHost = ""
    private var accountId = ""
    /**
     * Storage key of the saved JSON. It is empty while no account is loaded, and then
     * persistRecents writes nothing.
     */
    private var recentsKey = ""
    /**
     * In-memory image nodes that requestImage checks before asking the pump. cacheBitmap fills it,
     * and clearMemoryCache, also called by loadAccount, cancels its tasks.
     */
    private val memoryCache = TaskQueue()

    private val repository: ContactList
        /**
         * Looked up again on every read, so it follows the account that loadAccount or
         * clearAccount last set.
         */
        private get() = repositoryProvider.getContactList(account)

    private val isRecentsEnabled: Boolean
        /**
         * Both the global recents flag and the account's own preference must be on. The flag value
         * is cast to Boolean, so any other type throws.
         */
        private get() = featureFlag.getRecentsFlag().value as Boolean
                && accountProvider.getAccountPreferences(account).isEnabled()

    /**
     * findIndex may return only an insertion point, so the comparator runs again to confirm that
     * the slot holds an equal item. A miss or a null queue gives -1.
     */
    private fun indexInQueue(item: ChatItem?, queue: SortedObjectList?): Int {
        var result = -1
        if (queue != null) {
            val cmp = ChatItem.comparator()
            val index = queue.findIndex(cmp, item)
            if (index >= 0 && index < queue.size
                && cmp.compare(queue.get(index), item) == 0
            ) {
                result = index
            }
        }
        return result
    }

    /**
     * Walks the sorted list from getAllPending one step at a time in the given direction. Elements
     * that do not resolve through the repository are skipped, and the walk gives up after
     * list.size steps.
     */
    private fun findAdjacent(contact: Contact?, direction: Int): Contact? {
        var direction = direction
        val list = getAllPending()
        Collections.sort(list, ItemComparator.getInstance())
        if (list.isEmpty()) return null
        var index = -1
        if (contact != null) {
            // Matches an AdhocChat element by equality or a ChatItem by its contact. The first hit
            // wins.
            for (i in 0 until list.size) {
                if (index != -1) break
                val item = list.get(i)
                if (item is ChatEntry && contact == item
                    || item is ChatItem && contact == item.contact
                ) {
                    index = i
                }
            }
        }
        // A null or unmatched contact steps forward from -1, so the walk begins at index 0.
        if (index == -1) direction = 1
        var count = list.size
        while (true) {
            // Forward steps wrap to 0 past the end or past index 9. Backward steps wrap to the
            // last element. Example: with 12 items and the contact at index 9, moving forward
            // reaches 10 and wraps to 0. With 3 items and the contact at 2, moving forward also
            // gives 0.
            index += direction
            if (index < 0) index = list.size - 1 else if (index >= list.size
                || index >= 10
            ) index = 0
            val item = list.get(index)
            val resolved: Contact?
            resolved = if (item is AdhocChat) {
                repository.addContact(item)
            } else if (item !is ChatItem) {
                null
            } else {
                repository.addContact(item.contact)
            }
            if (resolved != null) return resolved
            // count limits the walk to list.size tries, so a list where nothing resolves ends with
            // null instead of looping.
            count--
            if (count <= 0) break
        }
        return null
    }

    /**
     * Reads the stored sort time, sets it on searchKey and binary-searches entries; this works
     * only while entries stays sorted by sort time. Callers must pass a non-null id because of the
     * !!.
     */
    private fun indexOfId(id: String?): Int {
        var result = -1
        val index = indexById.get(id!!)
        if (index != null) {
            searchKey.setSortTime(index.toLong())
            val resIndex = Collections.binarySearch(entries, searchKey)
            if (resIndex >= 0 && resIndex < entries.size) result =
                resIndex
        }
        return result
    }

    /**
     * Shared path of the save and insert methods. It builds a new ChatItem from the contact and
     * the given fields, then passes it with any image and thumbnail bytes to storeEncryptedBlob.
     * That method decides whether the item is added, replaces the old one, updates it in place or
     * is dropped. A null contact records nothing.
     */
    private fun insertEntry(
        type: Int,
        incoming: Boolean,
        contact: Contact?,
        author: app.contacts.model.ChannelUser?,
        subchannel: String?,
        channelUser: String?,
        timestamp: Long,
        id: String?,
        text: String?,
        sessionId: String?,
        source: String?,
        imageBlob: ByteArray?,
        thumbBlob: ByteArray?,
        status: Int,
        level: Int,
        recipientCount: Int,
        latitude: Double,
        longitude: Double,
        accuracy: Double,
        emergencyId: String?,
        emergencyStart: Boolean,
        endReason: ConnectionState?
    ) {
        if (contact == null) return
        val item = ChatItem(
            type, contact.getId(),
            timestamp, incoming, text, contact.kind, contact.getName(),
            contact.alias, id
        )
        var realStatus = status
        // A negative status, such as the -1 most callers pass, is stored as 0; a status of 3 would
        // stay 3.
        if (realStatus <= -1) realStatus = 0
        item.setStatus(realStatus, timestamp)
        // A new item starts with read state 0 and read count 0.
        item.setReadState(0)
        item.setReadCount(0)
        item.setAuthor(author?.owner)
        item.setSubchannel(subchannel)
        item.setChannelUser(channelUser)
        item.setServersAndSession(null, sessionId)
        item.setSource(source)
        item.setTtsMillis(0)
        // Stamped with the current device time; storeEncryptedBlob stamps it again before the item
        // is listed.
        item.setDeleteTime(ServerClock.getDeviceTime())
        item.setLevel(level)
        item.setRecipientCount(recipientCount)
        item.setLatitude(latitude)
        item.setLongitude(longitude)
        item.setAccuracy(accuracy)
        item.setEmergencyId(emergencyId)
        item.setEmergencyStart(emergencyStart)
        item.setEmergencyEndReason(endReason)
        item.setMedia(contact)
        storeEncryptedBlob(item, imageBlob, thumbBlob, null)
    }

    /**
     * Brings the pump thread in line with paused. Returns true only when a thread was actually
     * stopped or started. The caller must hold the entries lock, and nothing happens until
     * loadAccount has created pumpQueue.
     */
    private fun updatePumpState(): Boolean {
        var changed = false
        val imageQueue = pumpQueue
        if (imageQueue != null) {
            if (paused) {
                // Raising the flag and waking the thread lets the running loop see the stop
                // request. Dropping the reference lets a later resume start a new thread.
                if (pumpThread != null) {
                    pumpSignal!!.setFlag(true)
                    pumpWaiter!!.wakeAll()
                    pumpThread = null
                    Log2.logInfo("(RECENTS) Pausing image thread")
                    changed = true
                }
            } else if (pumpThread == null) {
                val id = accountId
                val queue = pendingOps
                // A new flag is made only while a pump is set up, that is, while pumpSignal is
                // non-null. stopPump clears pumpSignal, so no pump restarts after it.
                val signal = if (pumpSignal != null) BooleanHolder() else null
                val waiter = pumpWaiter
                if (waiter != null && signal != null) {
                    pumpSignal = signal
                    signal.setFlag(false)
                    // The thread captures the current account id and both queues. A later account
                    // switch therefore does not redirect it; stopPump ends it through its flag
                    // instead.
                    pumpThread = object : BaseTask("recent image pump") {
                        override fun execute() {
                            runPump(
                                this@RecentsManager,
                                id,
                                signal,
                                waiter,
                                imageQueue,
                                queue
                            )
                        }
                    }
                    pumpThread!!.startTask()
                    Log2.logInfo("(RECENTS) Resuming image thread")
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * Renumbers sort times 0..n-1 in list order and rebuilds the id map. storeEncryptedBlob calls
     * it when headIndex counts down to Int.MIN_VALUE, before the count could wrap around.
     */
    private fun rebuildIndex() {
        indexById.clear()
        var i = 0
        while (i < entries.size) {
            val item = entries[i]
            item.setSortTime(i.toLong())
            indexById.put(item.getId(), i)
            i++
        }
        // The next front insert then gets -1, which sorts before the current first item's 0.
        headIndex = if (entries.isEmpty()) 0 else -1
    }

    /**
     * Tears down the pump. It raises the stop flag, wakes the thread so it sees the flag, and
     * empties and drops both queues. Callers hold the entries lock, the same lock the pump takes
     * to pop work.
     */
    private fun stopPump() {
        val signal = pumpSignal
        if (signal != null) {
            signal.setFlag(true)
            pumpSignal = null
        }
        val waiter = pumpWaiter
        if (waiter != null) {
            waiter.wakeAll()
            pumpWaiter = null
        }
        val imageQueue = pumpQueue
        if (imageQueue != null) {
            // Ops still queued here are dropped before the pump reaches them.
            imageQueue.clear()
            pumpQueue = null
        }
        val ops = pendingOps
        if (ops != null) {
            ops.clear()
            pendingOps = null
        }
        if (pumpThread != null) {
            pumpThread = null
            Log2.logInfo("(RECENTS) Stopping image thread")
        }
    }

    /**
     * Structural change notice (onClear), sent after items are added, moved, removed or
     * re-resolved.
     */
    private fun notifyStorageChanged() {
        val callback = storage
        if (callback != null) {
            callback.onClear()
        }
    }

    // Called once the retry limit is reached: settled items only keep the new count, others get status 1.
    private fun handleRetryLimit(item: ChatItem, readCount: Int) {
        val status = item.getStatus()
        // Example: an outgoing item at status 0 that reaches the limit moves to status 1. An
        // incoming item at status 0 with read state 1 only stores the new count, and notifies only
        // if the count changed.
        if (status != 0 && status != 6 || item.isIncoming() && item.getReadState() == 1) {
            if (readCount != item.getReadCount()) {
                item.setReadCount(readCount)
                notifyUpdated()
            }
        } else {
            item.setStatus(1, ServerClock.getDeviceTime())
            notifyUpdated()
        }
    }

    /**
     * In-place change notice: onRefresh and then onComplete. It follows each status or count edit
     * that does not reorder the list.
     */
    private fun notifyUpdated() {
        val callback = storage
        if (callback != null) {
            callback.onRefresh()
            callback.onComplete()
        }
    }

    /**
     * Retires the stored image of the item with entryId. Only items of itemType 8 whose hid
     * matches mediaRef are touched, and only while pumpQueue exists.
     */
    private fun moveToRemoved(entryId: String?, mediaRef: String?) {
        if (entryId == null) return
        var notify = false
        var signal: Signal? = null
        synchronized(entries) {
            val item = findById(entryId)
            if (item != null && item.itemType == 8) {
                var ignore = true
                val hid = item.hid
                // An empty hid or an empty mediaRef also counts as a match.
                if (isEmpty(hid) || isEmpty(mediaRef) || hid == mediaRef) {
                    ignore = false
                }
                if (!ignore) {
                    val imageQueue = pumpQueue
                    if (imageQueue != null) {
                        // An image still in the queue is taken out, and its keys go to the pump
                        // through a DeletionMarker that names the item, so no tail drain is
                        // needed.
                        val index = indexInQueue(item, imageQueue)
                        if (index >= 0) {
                            val queueItem = imageQueue.get(index) as ChatItem
                            signal = pumpWaiter
                            imageQueue.removeAt(index)
                            pendingOps!!.add(DeletionMarker(queueItem))
                            // Status 5 is the one that setRead, setFlag, setFavorite,
                            // incrementRetry and removeMessage refuse to change. loadAccount also
                            // skips re-queuing images of items at status 5.
                            if (queueItem.getStatus() != 5) queueItem.setStatus(
                                5,
                                ServerClock.getDeviceTime()
                            )
                        } else if (item.getStatus() != 5) item.setStatus(
                            5,
                            ServerClock.getDeviceTime()
                        )
                        notify = true
                    }
                }
            }
        }
        // The wake-up comes after the lock is released, so the pump can take the lock at once.
        signal?.wakeAll()
        if (notify) {
            val callback = storage
            if (callback != null) {
                callback.onClear()
            }
        }
    }

    /**
     * Empties the recents. Image items still in the pump queue get sort time Long.MAX_VALUE and
     * move to the queue's end, and one DeletionMarker without an entry per such item asks the pump
     * to drain them. Then entries and the map are cleared, and the empty list is saved.
     */
    @WorkerThread
    override fun flushPending() {
        var signal: Signal? = null
        synchronized(entries) {
            for (item in entries) {
                if (item.itemType == 8) {
                    val imageQueue = pumpQueue
                    if (imageQueue != null) {
                        val index = indexInQueue(item, imageQueue)
                        if (index >= 0) {
                            signal = pumpWaiter
                            pendingOps!!.add(DeletionMarker())
                            // Moving the item to the end keeps all marked items together at the
                            // tail, where the pump's drain loop looks for them. An item already in
                            // last place stays put.
                            if (index < imageQueue.size - 1) {
                                imageQueue.removeAt(index)
                                imageQueue.add(item)
                            }
                            // Long.MAX_VALUE is the deletion mark. It also makes a pending
                            // LoadRequest for this item skip the stored bytes.
                            item.setSortTime(Long.MAX_VALUE)
                        }
                    } else {
                        Log2.logError("(RECENTS) Can't remove image - pump is not running")
                    }
                }
            }
            entries.clear()
            indexById.clear()
            // Counted as a change so that a concurrent syncItems starts over instead of committing
            // its stale copy of the list.
            changeCount++
            headIndex = 0
        }
        signal?.wakeAll()
        persistRecents()
    }

    /**
     * Sets status 1 on the contact's item when its hid equals mediaRef; a null hid compares as
     * empty. An item already at status 1 is left alone and nothing is notified.
     */
    override fun markFailed(contact: Contact?, mediaRef: String?) {
        if (contact == null || isEmpty(mediaRef)) return
        val item = findLastMessage(contact)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid && item.status != 1) {
                item.setStatus(1, ServerClock.getDeviceTime())
                notifyUpdated()
            }
        }
    }

    /**
     * Main write path. A contact without an item gets the entry at the front. If the contact's
     * item has the same direction and itemType, and the same session id or hid, only its status is
     * refreshed and the method returns. Otherwise an older event is ignored, and a newer one is
     * applied to a copy of the current item, which replaces the old item at the front. keyId, when
     * given, is set to true only on that in-place match.
     */
    override fun storeEncryptedBlob(
        entry: ChatItem,
        isEncrypted: ByteArray?,
        compressedBlob: ByteArray?,
        keyId: BooleanHolder?
    ) {
        val contact = entry.contact ?: return
        var signal: Signal? = null
        synchronized(entries) {
            val id = contact.getId()
            val index = indexOfId(id)
            var item = entry
            if (index >= 0) {
                val current = entries[index]
                if (entry.isIncoming() == current.isIncoming
                    && entry.itemType == current.itemType
                ) {
                    // Session ids match only when the new one is non-empty. A null current session
                    // compares as empty.
                    val byId = !isEmpty(entry.sessionId)
                            && entry.sessionId == (current.sessionId ?: "")
                    if (byId || BaseItem.equalsIgnoreCaseNullable(
                            entry.hid,
                            current.hid
                        )
                    ) {
                        keyId?.setFlag(true)
                        // A failed item (status 1), or one that removeMessage left at status 0
                        // with read count Int.MAX_VALUE, restarts at status 0 with count 0 and the
                        // new servers and session. In any other case a given status other than -1
                        // overwrites the old one.
                        if (current.status == 0 && current.readCount == Int.MAX_VALUE || current.status == 1) {
                            current.setServersAndSession(entry.servers, entry.sessionId)
                            current.setReadCount(0)
                            current.setStatus(0, entry.time)
                            notifyUpdated()
                        } else if (entry.status > -1) {
                            current.setStatus(entry.status, entry.time)
                            notifyUpdated()
                        }
                        // This returns from the whole method, so neither the pump wake-up nor
                        // onClear runs after an in-place update.
                        return
                    }
                }
                // Events older than the stored item are dropped; an equal time still replaces it.
                if (current.time > entry.time) return
                // The copy starts from the current item and takes every listed field from the new
                // entry. The old item then leaves the list so the copy can go to the front.
                item = current.copy()
                item.setItemType(entry.itemType)
                item.setTime(entry.time)
                item.setIncoming(entry.isIncoming)
                item.setHid(entry.hid)
                item.setText(entry.text)
                item.setFullName(entry.fullName)
                item.setStatus(if (entry.status > -1) entry.status else 0, entry.time)
                item.setReadState(0)
                item.setReadCount(0)
                item.setAuthor(entry.author?.owner)
                item.setSubchannel(entry.subchannel)
                item.setChannelUser(entry.channelUser)
                item.setServersAndSession(entry.servers, entry.sessionId)
                item.setSource(entry.source)
                item.setTtsMillis(entry.ttsMillis)
                item.setLevel(entry.level)
                item.setRecipientCount(entry.recipientCount)
                item.setLatitude(entry.latitude)
                item.setLongitude(entry.longitude)
                item.setAccuracy(entry.accuracy)
                item.setEmergencyId(entry.emergencyId)
                item.setEmergencyStart(entry.isEmergencyStart)
                item.setEmergencyEndReason(entry.emergencyEndReason)
                entries.removeAt(index)
                changeCount++
            }
            item.setDeleteTime(ServerClock.getDeviceTime())
            val imageQueue = pumpQueue
            if (imageQueue != null) {
                signal = pumpWaiter
                // Only a replaced item can already have an image in the queue, so a contact
                // without an item skips the lookup.
                val queueIndex = if (index >= 0) indexInQueue(item, imageQueue) else -1
                if (queueIndex >= 0) {
                    val queueItem = imageQueue.get(queueIndex) as ChatItem
                    // The old image is marked and moved to the tail, and a DeletionMarker without
                    // an entry makes the pump drain it.
                    queueItem.setSortTime(Long.MAX_VALUE)
                    if (queueIndex < imageQueue.size - 1) {
                        imageQueue.removeAt(queueIndex)
                        imageQueue.add(queueItem)
                    }
                    pendingOps!!.add(DeletionMarker())
                }
                // Only image items with at least one blob are queued for saving. They go to the
                // queue head, so the pump's trim to 100 removes older images first.
                if (item.itemType == 8 && (isEncrypted != null || compressedBlob != null)) {
                    pendingOps!!.add(SaveRequest(item, isEncrypted, compressedBlob))
                    imageQueue.insertAt(item, 0)
                }
            }
            item.setMedia(contact)
            // Both a new item and a replacing copy go to index 0.
            entries.add(0, item)
            // When the replaced item was already first, the block ends here. No new sort time or
            // id mapping is made and no trimming is done, but the wake-up and onClear below still
            // run.
            if (index == 0) return@synchronized
            // Example: headIndex -1 gives the item sort time -1 and then becomes -2, so the front
            // keeps the smallest value.
            item.setSortTime(headIndex.toLong())
            indexById.put(item.id, headIndex)
            // When the count-down reaches Int.MIN_VALUE, the whole list is renumbered from 0.
            headIndex--
            if (headIndex == Int.MIN_VALUE) rebuildIndex()
            // Cuts the oldest items from the end down to 100, reporting each through onItem and
            // counting each as a change.
            while (entries.size > 100) {
                val last = entries[entries.size - 1]
                entries.removeAt(entries.size - 1)
                indexById.remove(last.id)
                changeCount++
                val callback = storage
                callback?.onItem(last)
            }
        }
        signal?.wakeAll()
        notifyStorageChanged()
    }

    /**
     * For the item whose hid matches mediaRef, this stores the new servers and session, puts
     * readCount into the read state, zeros the read count, and sets the given status with the
     * current time.
     */
    override fun recordTransfer(
        entry: ChatEntry?,
        mediaRef: String?,
        servers: Array<String?>?,
        sessionId: String?,
        label: String?,
        readCount: Int,
        status: Int
    ) {
        if (entry == null || isEmpty(mediaRef)) return
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) {
                item.setServersAndSession(servers, sessionId)
                item.setReadState(readCount)
                item.setReadCount(0)
                item.setStatus(status, ServerClock.getDeviceTime())
                notifyUpdated()
            }
        }
    }

    /**
     * Counts delivery attempts for an item not at status 5. The stored count carries over only
     * while the item is at status 0, plus one when skipped. Reaching the type's limit hands over
     * to handleRetryLimit; otherwise the status becomes 0 with the new count.
     */
    override fun setRead(entry: ChatEntry?, mediaRef: String?, skipped: Boolean) {
        if (entry == null || isEmpty(mediaRef)) return
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) {
                val status = item.status
                if (status != 5) {
                    var readCount = 0
                    if (status == 0) {
                        readCount = item.readCount
                        if (skipped) readCount++
                    }
                    // Example: status 0, read count 2, skipped, limit 3, so the count becomes 3
                    // and reaches the limit. From any status other than 0, the count restarts at 0
                    // and the limit is not checked.
                    if (status == 0 && readCount >= HistoryQueue.limitForType(item.type)) handleRetryLimit(
                        item,
                        readCount
                    ) else {
                        item.setStatus(0, ServerClock.getDeviceTime())
                        item.setReadCount(readCount)
                        notifyUpdated()
                    }
                }
            }
        }
    }

    /**
     * Works like recordTransfer but keeps the item's status, setting it again only to refresh its
     * time.
     */
    override fun recordProgress(
        contact: Contact?,
        mediaRef: String?,
        servers: Array<String?>?,
        sessionId: String?,
        label: String?,
        readCount: Int
    ) {
        if (contact == null || isEmpty(mediaRef)) return
        val item = findLastMessage(contact)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) {
                item.setServersAndSession(servers, sessionId)
                item.setReadState(readCount)
                item.setReadCount(0)
                item.setStatus(item.status, ServerClock.getDeviceTime())
                notifyUpdated()
            }
        }
    }

    /**
     * Changes only the read state, and only when the new value differs. The status is set again
     * with the current device time.
     */
    override fun updateDirection(contact: Contact?, mediaRef: String?, readCount: Int) {
        if (contact == null || isEmpty(mediaRef)) return
        val item = findLastMessage(contact)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid && item.readState != readCount) {
                item.setStatus(item.status, ServerClock.getDeviceTime())
                item.setReadState(readCount)
                notifyUpdated()
            }
        }
    }

    /** The gallery deleted the entry's message mediaRef (a media id or a recents item's hid). */
    fun deleteItem(entry: ChatEntry?, mediaRef: String?) = removeMessage(entry, mediaRef)

    /**
     * Leaves the item at status 0 with read count Int.MAX_VALUE. storeEncryptedBlob treats that
     * pair like a failure and resets it when the same message is stored again. Items at status 5
     * are skipped.
     */
    override fun removeMessage(entry: ChatEntry?, mediaRef: String?) {
        if (entry == null || isEmpty(mediaRef)) return
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid && item.status != 5) {
                item.setStatus(0, ServerClock.getDeviceTime())
                item.setReadCount(Int.MAX_VALUE)
                notifyUpdated()
            }
        }
    }

    /**
     * Returns the entry's item only when serverId equals its session id. A null session compares
     * as empty, so an empty serverId matches an item that has no session.
     */
    override fun findByServerId(entry: ChatEntry?, serverId: String?): ChatItem? {
        if (entry != null && serverId != null) {
            val item = findById(entry.id)
            if (item != null && serverId == (item.sessionId ?: "")) {
                return item
            }
        }
        return null
    }

    override fun findContact(entryId: String?): Contact? {
        val item = findById(entryId)
        return item?.contact
    }

    /**
     * Returns true only when the matching item's status actually changed. The given timestamp, not
     * the device clock, is stored with the status.
     */
    override fun markStatus(
        entry: Contact?,
        id: String?,
        status: Int,
        timestamp: Long
    ): Boolean {
        if (entry == null || isEmpty(id)) return false
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (id == hid && item.status != status) {
                item.setStatus(status, timestamp)
                notifyUpdated()
                return true
            }
        }
        return false
    }

    /** markStatus, under the name the outgoing voice message calls it. */
    fun setFlag(entry: Contact?, id: String?, status: Int, timestamp: Long): Boolean =
        markStatus(entry, id, status, timestamp)

    /**
     * Attempt counting with a read-state check. The old count carries over only if the item is at
     * status 0 and its read state equals readCount, or if readCount is -1; otherwise it restarts
     * at 0.
     */
    override fun setFlag(
        entry: ChatEntry?, mediaRef: String?, skipped: Boolean,
        readCount: Int
    ) {
        if (entry == null || isEmpty(mediaRef)) return
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) {
                val status = item.status
                if (status != 5) {
                    var readCount1 = 0
                    // && binds tighter than ||, so a readCount of -1 keeps the old count whatever
                    // the status.
                    if (status == 0 && item.readState == readCount || readCount == -1) {
                        readCount1 = item.readCount
                        if (skipped) readCount1++
                    }
                    if (status == 0 && readCount1 >= HistoryQueue.limitForType(item.type)) handleRetryLimit(
                        item,
                        readCount1
                    ) else {
                        item.setStatus(0, ServerClock.getDeviceTime())
                        // A negative readCount keeps the current read state. Example: readCount
                        // -1, read state 4, stored count 1, skipped: the count becomes 2 and the
                        // read state stays 4, unless 2 reaches the type's limit while at status 0.
                        val displayId = if (readCount < 0) item.readState else readCount
                        item.setReadCount(readCount1)
                        item.setReadState(displayId)
                        notifyUpdated()
                    }
                }
            }
        }
    }

    /**
     * Repository contacts not already present in entries come first, sorted by
     * AdhocChat.getJoinedComparator(), followed by entries in list order. With recents disabled the
     * repository is skipped and AdhocChat entries are hidden.
     */
    override fun getAllPending(): ArrayList<ContactBase?> {
        val showRecents = isRecentsEnabled
        val result = ArrayList<ContactBase?>()
        var extra: MutableList<Contact?>? = null
        if (showRecents) {
            // The list is cast to a mutable list so it can be sorted in place. The loop below
            // casts each element to AdhocChat.
            extra = repository.getConversations() as MutableList<Contact?>
            Collections.sort(extra, AdhocChat.getJoinedComparator())
        }
        synchronized(entries) {
            if (extra != null) {
                var i = 0
                val l = extra!!.size
                while (i < l) {
                    // A conversation that already has a recents item is left out here, so it is
                    // not listed twice.
                    val adhoc = extra!![i] as AdhocChat?
                    if (!indexById.containsKey(adhoc!!.id)) {
                        result.add(adhoc)
                    }
                    i++
                }
            }
            for (item in entries) {
                val contact = item.contact
                // Items without a contact are not listed.
                if (contact != null && (showRecents || contact !is AdhocChat)) {
                    result.add(item)
                }
            }
            return result
        }
    }

    /**
     * True when the contact has a recents item, or when it is an AdhocChat whose name the
     * repository knows as a kind-4 contact.
     */
    fun hasItemOrSource(contact: Contact?): Boolean {
        if (contact == null) return false
        if (findLastMessage(contact) != null) return true
        if (contact !is AdhocChat) return false
        return if (repository.getContactByNameAndType(
                contact.name,
                4
            ) != null
        ) true else false
    }

    fun hasItems(): Boolean = hasAnyItems()

    /**
     * Checks entries under the lock, then asks the repository, outside the lock, for any contact
     * that matches UnreadChannelFilter.
     */
    fun hasAnyItems(): Boolean {
        synchronized(entries) {
            if (!entries.isEmpty()) return true
        }
        return repository.findContact(UnreadChannelFilter.INSTANCE as (Contact) -> Boolean) != null
    }

    /** Resolves the items' contacts again, e.g. once a user's status is known. */
    fun refresh() = syncItems()

    /**
     * Resolves every item's contact again in an optimistic loop. It copies the list under the
     * lock, resolves contacts without the lock, and commits only if changeCount is unchanged;
     * otherwise it repeats.
     */
    fun syncItems() {
        while (true) {
            val items: ArrayList<ChatItem>
            val oldChangeCount: Long
            synchronized(entries) {
                items = ArrayList(entries)
                oldChangeCount = changeCount
            }
            var fixed = false
            val contacts = ArrayList<Contact?>()
            for (item in items) {
                val kind = item.type
                val contactList = repository
                // The first choice is the repository contact with the item's id.
                var contact = contactList.getContactById(item.id)
                if (contact == null && fallbackEnabled) {
                    // With fallbackEnabled, a kind-1 item looks for a kind-3 contact of the same
                    // name, and a kind-3 item for a kind-1 contact. A hit marks the list as fixed.
                    if (kind == 1 || kind == 3) {
                        contact = contactList.getContactByNameAndType(
                            item.name, if (kind == 1) 3 else 1
                        )
                        if (contact != null) fixed = true
                    }
                }
                if (contact == null) {
                    // Otherwise the item keeps its own contact, or one is built from its name for
                    // kinds 0, 1, 3 and 4. Any other kind, or an empty name, leaves it null.
                    contact = item.contact
                    if (contact == null) {
                        val name = item.name
                        if (!isEmpty(name)) {
                            if (kind == 0) {
                                contact = ChatUser(name)
                            } else if (kind == 1) {
                                contact = Channel2(name)
                            } else if (kind == 3) {
                                contact = ChannelGroup(name)
                            } else if (kind == 4) {
                                contact = AdhocChat(name, item.fullName)
                            }
                        }
                    }
                    if (contact != null) {
                        // Contacts that do not come from the repository get priority 0 and are
                        // marked as not in the list.
                        contact.setPriority(0)
                        contact.setInList(false)
                    }
                }
                contacts.add(contact)
            }
            val toEvict = ArrayList<ChatItem>()
            val stale = synchronized(entries) {
                // Another thread changed entries while contacts were being resolved, so this copy
                // is stale and the loop starts over.
                if (oldChangeCount != changeCount) return@synchronized true
                entries.clear()
                indexById.clear()
                var sortIndex = 0
                var i = 0
                val l = items.size
                while (i < l) {
                    val contact = contacts[i]
                    val item = items.get(i)
                    // Items without a contact, and any beyond 100, are evicted. Kept items take
                    // their contact's id and kind and are renumbered from 0. Example: of five
                    // items, if the third has no contact, the other four get sort times 0 to 3.
                    if (contact != null && entries.size < 100) {
                        val contactId = contact.getId()
                        indexById.put(contactId, sortIndex)
                        entries.add(item)
                        item.setMedia(contact)
                        item.id = contactId
                        item.setType(contact.kind)
                        item.setSortTime(sortIndex.toLong())
                        sortIndex++
                    } else {
                        toEvict.add(item)
                        fixed = true
                    }
                    i++
                }
                // A non-empty list leaves -1 for the next front insert.
                headIndex = if (entries.isEmpty()) 0 else -1
                false
            }
            // A stale run skips all notices and starts over.
            if (stale) continue
            if (!toEvict.isEmpty()) {
                val callback = storage
                if (callback != null) {
                    for (item in toEvict) {
                        callback.onItem(item)
                    }
                }
            }
            // A contact swap or an eviction is reported as a structural change (onClear);
            // otherwise only onRefresh is sent.
            if (fixed) {
                notifyStorageChanged()
            } else {
                val callback = storage
                callback?.onRefresh()
            }
            break
        }
    }

    /**
     * Switches to the given account. Returns false for an empty display name, and true at once
     * when the name and custom status match the loaded account. Otherwise storage is read outside
     * the lock. Then, under the lock, the old state and pump are torn down, entries are rebuilt
     * from the JSON, stored image keys are matched to items, and the pump is started.
     */
    fun loadAccount(data: Account2): Boolean {
        val name = data.getDisplayName()
        if (isEmpty(name)) return false
        val host = data.getCustomStatus()
        val blocked = data.isBlocked()
        val changed: Boolean
        synchronized(entries) {
            // Names are compared with ContactNames.namesEqual and the custom status with
            // StringUtils.compareText.
            changed = !(ContactNames.namesEqual(accountName, name)
                    && StringUtils.compareText(accountHost, host) == 0)
        }
        if (!changed) return true
        clearMemoryCache()
        val newId = app.account.Account2.makeId(name, host)
        val rKey = app.account.Account2.getRecentsPath(name, host)
        val storage = AppStorage.getInstance() as AppStorage
        val blob = storage.getSecret(rKey)
        var recentsArr: JSONArray? = null
        // A parse error is only logged, and the account then loads with no recents.
        if (!isEmpty(blob)) {
            try {
                recentsArr = JSONArray(blob)
            } catch (e: JSONException) {
                Log2.logError("(RECENTS) Error parsing recents $e")
            }
        }
        // All stored image keys that carry this account's id prefix.
        val imageKeys =
            storage.getStringArray("recent-image-" + newId + "-")
        val garbage: SortedObjectList?
        synchronized(entries) {
            accountId = newId
            account = data.clone()
            accountName = name ?: ""
            accountHost = host ?: ""
            fallbackEnabled = blocked
            recentsKey = rKey
            entries.clear()
            changeCount = 0
            indexById.clear()
            headIndex = 0
            stopPump()
            pumpSignal = BooleanHolder()
            pumpWaiter = Signal()
            val queue = ArrayList2()
            pumpQueue = queue
            pendingOps = ArrayList2()
            if (recentsArr != null) {
                var sortIndex = 0
                var i = 0
                val last = recentsArr!!.length() - 1
                while (i <= last) {
                    val item = ChatItem.fromJson(recentsArr!!.optJSONObject(i))
                    // Unreadable entries and repeated ids are skipped, so the first copy wins.
                    // Sort times run 0, 1, 2 in array order, the order in which persistRecents
                    // wrote them.
                    if (item != null && indexById.get(item.id) == null) {
                        item.setSortTime(sortIndex.toLong())
                        entries.add(item)
                        indexById.put(item.getId(), sortIndex)
                        changeCount++
                        sortIndex++
                    }
                    i++
                }
            }
            headIndex = if (entries.isEmpty()) 0 else -1
            if (imageKeys == null) {
                garbage = null
            } else {
                // The pairing below expects a thumbnail key to follow its full-image key in sorted
                // order.
                Arrays.sort(imageKeys)
                synchronized(entries) {
                    var i = 0
                    while (i < imageKeys.size) {
                        val full = imageKeys[i]
                        // Only keys accepted as full-image ids start a match. The long parsed from
                        // the fixed range is compared with the item time, and the two substrings
                        // with the item id and hid.
                        if (full != null && RecentImageIds.isValidId(
                                full,
                                false
                            )
                        ) {
                            val imageTime =
                                StringUtils.parseLongRange(full, 46, 16)
                            val fullId = full.substring(63, 95)
                            val hid = full.substring(96, 128)
                            var thumbnailKey: String? = null
                            // The next key counts as this image's thumbnail only if it is a valid
                            // thumbnail id with the same time, id and hid fields. Otherwise it
                            // stays in the array for the pass after the lock.
                            if (i < imageKeys.size - 1) {
                                thumbnailKey = imageKeys[i + 1]
                                if (RecentImageIds.isValidId(
                                        thumbnailKey,
                                        true
                                    )
                                ) {
                                    if (imageTime != StringUtils.parseLongRange(
                                            thumbnailKey, 46,
                                            16
                                        ) || fullId != thumbnailKey!!.substring(
                                            63,
                                            95
                                        )
                                        || hid != thumbnailKey!!.substring(
                                            96,
                                            128
                                        )
                                    ) thumbnailKey = null
                                } else thumbnailKey = null
                            }
                            val index = indexOfId(fullId)
                            if (index >= 0) {
                                val item = entries[index]
                                // A matching item not at status 5 joins the pump queue. Its keys
                                // are set to null so the pass after the lock skips them, and with
                                // a thumbnail, i also steps over the thumbnail key.
                                if (item.time == imageTime && item.status != 5) {
                                    queue.add(item)
                                    imageKeys[i] = null
                                    if (thumbnailKey != null) {
                                        i++
                                        imageKeys[i] = null
                                    }
                                }
                            }
                        }
                        i++
                    }
                }
                // The queue is cut to its first 100 items in comparator order, and both key
                // variants of each dropped item are collected in garbage.
                queue.sortWith(ChatItem.comparator())
                if (queue.size > 100) {
                    val drop = ArrayList2()
                    drop.ensureCapacity((queue.size - 100) * 2)
                    var i = queue.size - 1
                    while (i >= 100) {
                        val item = queue.get(i) as ChatItem
                        queue.removeAt(i)
                        drop.add(
                            RecentImageIds.buildId(
                                newId,
                                item.time,
                                item.id,
                                item.hid,
                                false
                            )
                        )
                        drop.add(
                            RecentImageIds.buildId(
                                newId,
                                item.time,
                                item.id,
                                item.hid,
                                true
                            )
                        )
                        Log2.logError("(RECENTS) Deleting excess image that belongs to " + item.id)
                        i--
                    }
                    garbage = drop
                } else {
                    garbage = null
                }
            }
            // Starts the pump unless paused is set.
            updatePumpState()
        }
        // Keys still non-null matched no item. They are logged and passed to storage.hasKey after
        // the lock is released, as are the keys in garbage.
        if (imageKeys != null) {
            var i = 0
            while (i < imageKeys.size) {
                val key = imageKeys[i]
                if (key != null) {
                    Log2.logError("(RECENTS) Deleting invalid image $key")
                    storage.hasKey(key)
                }
                i++
            }
        }
        if (garbage != null) {
            for (i in 0 until garbage.size) {
                storage.hasKey(garbage.get(i) as String)
            }
        }
        return true
    }

    /**
     * An empty id returns null without taking the lock; otherwise the id is resolved through
     * indexOfId under the lock.
     */
    fun findById(id: String?): ChatItem? {
        var result: ChatItem? = null
        if (!isEmpty(id)) {
            synchronized(entries) {
                val index = indexOfId(id)
                if (index >= 0) {
                    result = entries[index]
                }
            }
        }
        return result
    }

    /**
     * Serves from memoryCache unless forceDownload is set, releasing the node after onDone.
     * Otherwise it queues a LoadRequest for the pump. When no pump is running, the request is
     * dropped and consumer is not called.
     */
    fun requestImage(
        entry: ChatItem?,
        consumer: TransferListener?,
        pending: HistoryQueue?,
        forceDownload: Boolean,
    ) {
        if (entry == null || consumer == null) return
        if (!forceDownload) {
            val memTask: FileNode? = memoryCache.findTask(entry.hid, false)
            if (memTask != null) {
                consumer.onDone(entry.hid, memTask, false)
                memTask.release()
                return
            }
        }
        var signal: Signal? = null
        synchronized(entries) {
            val queue = pendingOps
            if (queue != null && pumpThread != null) {
                signal = pumpWaiter
                queue.add(LoadRequest(entry, consumer, pending, forceDownload))
            }
        }
        signal?.wakeAll()
    }

    /** requestImage under the name the gallery calls. */
    fun loadImage(entry: ChatItem?, consumer: TransferListener?, pending: HistoryQueue?, forceDownload: Boolean) =
        requestImage(entry, consumer, pending, forceDownload)

    /** requestImage under the name the recents row calls. */
    fun loadThumbnail(entry: ChatItem?, consumer: TransferListener?, pending: HistoryQueue?, forceDownload: Boolean) =
        requestImage(entry, consumer, pending, forceDownload)

    /**
     * Turns a key into a contact by building ids. Sender keys that are adhoc ids use kind 4. Other
     * sender keys use kind 1 and then, with fallbackEnabled, kind 3. Non-sender keys use kind 0.
     */
    fun findItemByKey(key: String?, isSender: Boolean): Contact? {
        var item: ChatItem? = null
        if (key != null) {
            if (isSender) {
                if (AdhocChat.isAdhocId(key)) {
                    item = findById(ChatEntry.buildId(key, 4))
                } else {
                    item = findById(ChatEntry.buildId(key, 1))
                    if (item == null && fallbackEnabled) {
                        item = findById(ChatEntry.buildId(key, 3))
                    }
                }
            } else {
                item = findById(ChatEntry.buildId(key, 0))
            }
        }
        return if (item == null) null else item.contact
    }

    /**
     * Copies the contacts under the lock and removes each one outside it. Each removal takes the
     * lock again and notifies storage and listeners on its own.
     */
    override fun clear() {
        val contacts = synchronized(entries) { entries.mapNotNull { it.contact } }
        for (contact in contacts) {
            removeItem(contact)
        }
    }

    /**
     * The shifts of a shared device, whose end clears the recents.
     */
    @Volatile
    var shifts: account.ShiftRepository? = null
        private set

    /**
     * shifts is volatile, so other threads see the new repository without taking the entries lock.
     */
    override fun setShiftRepository(repository: account.ShiftRepository) {
        shifts = repository
    }

    /**
     * Removes the contact's item; true when there was none, so a caller refreshes the lists
     * only on a change.
     */
    fun canRemove(contact: Contact?): Boolean = !removeItem(contact)

    /**
     * Removes the contact's item. An image item still in the pump queue is marked and moved to the
     * queue's tail with a DeletionMarker without an entry, as in flushPending. Storage gets onItem
     * and onClear, and listeners get onContact, only when an item was removed.
     */
    override fun removeItem(contact: Contact?): Boolean {
        var removed = false
        if (contact != null) {
            val id = contact.getId()
            if (!isEmpty(id)) {
                var signal: Signal? = null
                synchronized(entries) {
                    val index = indexOfId(id)
                    if (index >= 0) {
                        val item = entries.removeAt(index)
                        changeCount++
                        indexById.remove(id)
                        if (item.itemType == 8) {
                            val imageQueue = pumpQueue
                            if (imageQueue != null) {
                                val pendIndex = indexInQueue(item, imageQueue)
                                if (pendIndex >= 0) {
                                    signal = pumpWaiter
                                    pendingOps!!.add(DeletionMarker())
                                    if (pendIndex < imageQueue.size - 1) {
                                        imageQueue.removeAt(pendIndex)
                                        imageQueue.add(item)
                                    }
                                    item.setSortTime(Long.MAX_VALUE)
                                }
                            } else {
                                // Without a pump, the item still leaves the list, but no deletion
                                // op is queued for its image.
                                Log2.logError("(RECENTS) Can't remove image - pump is not running")
                            }
                        }
                        val callback = storage
                        callback?.onItem(item)
                        removed = true
                    }
                }
                signal?.wakeAll()
                if (removed) notifyStorageChanged()
            }
        }
        if (removed && contact != null) {
            // Listeners are called after the lock has been released.
            for (listener in listeners) {
                listener!!.onContact(contact)
            }
        }
        return removed
    }

    /**
     * Picks whatever is due soonest by IntervalTable.millisUntilNextInterval of its age. The
     * candidates are the soonest non-deleted repository AdhocChat, used only when recents are
     * enabled, and the soonest recents item.
     */
    fun findOldest(): ContactBase? {
        val showRecents = isRecentsEnabled
        var dueContact: Contact? = null
        val oldest: ContactBase?
        if (showRecents) {
            val finder = OldestFinder()
            repository.forEachContact(finder)
            dueContact = finder.oldest
            oldest = dueContact
        } else {
            oldest = null
        }
        var interval = Long.MAX_VALUE
        val dueEntry: ChatItem?
        synchronized(entries) {
            var closest: ChatItem? = null
            for (item in entries) {
                val age = IntervalTable.millisUntilNextInterval(
                    ServerClock.getDeviceTime() - item.timestamp
                )
                if (interval > age) {
                    closest = item
                    interval = age
                }
            }
            dueEntry = closest
        }
        if (dueEntry == null) return oldest
        if (oldest != null) {
            // When both exist and differ, the contact wins only if it is strictly sooner, so a tie
            // goes to the item. If both searches found the same contact, the item is returned.
            if (!dueContact!!.sameAs(dueEntry.contact)) {
                val age = IntervalTable.millisUntilNextInterval(
                    ServerClock.getDeviceTime() - oldest.getTimestamp()
                )
                if (age >= interval) {
                    return dueEntry
                }
                return oldest
            }
        }
        return dueEntry
    }

    /**
     * Returns the contact's item only when its hid equals mediaRef; a null hid compares as empty.
     */
    override fun findMessage(entry: Contact?, mediaRef: String?): ChatItem? {
        if (entry == null || mediaRef == null) return null
        val item = findById(entry.getId())
        return if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) item else null
        } else {
            null
        }
    }

    /** findMessage under the name the outgoing message calls. */
    fun findItem(entry: Contact?, mediaRef: String?): ChatItem? = findMessage(entry, mediaRef)

    /**
     * Forgets the account without saving first. Entries are dropped from memory and the pump is
     * stopped. With recentsKey empty, persistRecents does nothing until the next loadAccount.
     */
    fun clearAccount() {
        synchronized(entries) {
            recentsKey = ""
            accountName = ""
            accountHost = ""
            fallbackEnabled = false
            accountId = ""
            account = null
            entries.clear()
            changeCount = 0
            indexById.clear()
            headIndex = 0
            stopPump()
        }
    }

    /**
     * Queues a SaveRequest that carries blob in the thumbnail slot when isPreview is set, and in
     * the full-image slot otherwise. The item moves to the head of the pump queue so the trim to
     * 100 keeps it.
     */
    override fun saveThumbnail(
        entry: ChatEntry?,
        mediaRef: String?,
        isPreview: Boolean,
        blob: ByteArray?
    ) {
        if (entry == null || mediaRef == null || blob == null) return
        var signal: Signal? = null
        synchronized(entries) {
            val item = findLastMessage(entry)
            if (item != null) {
                val hid = if (item.hid == null) "" else item.hid
                if (mediaRef == hid) {
                    val imageQueue = pumpQueue
                    if (imageQueue != null) {
                        signal = pumpWaiter
                        pendingOps!!.add(
                            SaveRequest(
                                item, if (isPreview) null else blob,
                                if (!isPreview) null else blob
                            )
                        )
                        val index = indexInQueue(item, imageQueue)
                        if (index >= 0) imageQueue.removeAt(index)
                        imageQueue.insertAt(item, 0)
                    } else {
                        Log2.logError("(RECENTS) Can't save image - image imagePump is not running")
                    }
                }
            }
        }
        signal?.wakeAll()
    }

    /**
     * Serializes entries to a JSON array under the lock; items whose toJson returns null are left
     * out. Returns false when no account is loaded.
     */
    fun persistRecents(): Boolean {
        var key: String? = null
        var blob: String? = null
        synchronized(entries) {
            if (!isEmpty(recentsKey)) {
                val array = JSONArray()
                key = recentsKey
                for (item in entries) {
                    val json = item.toJson()
                    if (json != null) array.put(json)
                }
                blob = array.toString()
            }
        }
        // The write runs after the lock is released, using the key captured together with the
        // snapshot.
        if (blob != null) {
            (AppStorage.getInstance() as AppStorage).putStringIfAbsent(key, blob)
            return true
        }
        return false
    }

    /**
     * Counts attempts like setRead, but the waiting status is 6 for itemType 1 and 0 for other
     * types, and the limit comes from itemType. Example: an itemType 1 item at status 6 with count
     * 0, skipped, gets count 1 and stays at status 6. From any other status it moves to status 6
     * with count 0.
     */
    override fun setFavorite(entry: Contact?, mediaRef: String?, skipped: Boolean) {
        if (entry == null || isEmpty(mediaRef)) return
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) {
                val status = item.status
                if (status != 5) {
                    val type = item.itemType
                    val pendingStatus = if (type == 1) 6 else 0
                    var readCount = 0
                    if (status == pendingStatus) {
                        readCount = item.readCount
                        if (skipped) readCount++
                    }
                    if (status == pendingStatus && readCount >= HistoryQueue.limitForType(type)) handleRetryLimit(
                        item,
                        readCount
                    ) else {
                        item.setStatus(pendingStatus, ServerClock.getDeviceTime())
                        item.setReadCount(readCount)
                        notifyUpdated()
                    }
                }
            }
        }
    }

    /**
     * Stores the pause state and applies it at once under the entries lock. Returns true when a
     * thread was stopped or started.
     */
    fun setPaused(paused: Boolean): Boolean {
        synchronized(entries) {
            this.paused = paused
            return updatePumpState()
        }
    }

    /**
     * Follows the same rules as setFlag. Returns true after an update below the limit, and false
     * when handleRetryLimit took over or nothing matched.
     */
    override fun incrementRetry(
        entry: Contact?, mediaRef: String?, skipped: Boolean,
        readCount: Int
    ): Boolean {
        if (entry == null || isEmpty(mediaRef)) return false
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid) {
                val status = item.status
                if (status != 5) {
                    var readCount1 = 0
                    if (status == 0 && item.readState == readCount || readCount == -1) {
                        readCount1 = item.readCount
                        if (skipped) readCount1++
                    }
                    // Only status 0 is checked against the limit, so an item at any other status
                    // is updated.
                    if (status != 0 || readCount1 < HistoryQueue.limitForType(item.type)) {
                        item.setStatus(0, ServerClock.getDeviceTime())
                        val displayId = if (readCount < 0) item.readState else readCount
                        item.setReadCount(readCount1)
                        item.setReadState(displayId)
                        notifyUpdated()
                        return true
                    }
                    handleRetryLimit(item, readCount1)
                }
            }
        }
        return false
    }

    /**
     * Like markStatus, but it also stores recipientCount, and only when the status changed.
     */
    override fun updateAckCount(
        entry: Contact?,
        mediaRef: String?,
        status: Int,
        timestamp: Long,
        recipientCount: Int
    ): Boolean {
        if (entry == null || isEmpty(mediaRef)) return false
        val item = findLastMessage(entry)
        if (item != null) {
            var hid = item.hid
            if (hid == null) hid = ""
            if (mediaRef == hid && item.status != status) {
                item.setStatus(status, timestamp)
                item.setRecipientCount(recipientCount)
                notifyUpdated()
                return true
            }
        }
        return false
    }

    override fun saveAttachment(
        entry: Contact?,
        timestamp: Long,
        author: app.contacts.model.ChannelUser?,
        mediaRef: String?,
        text: String?,
        endReason: ConnectionState?
    ) {
        // Stores an incoming item of type 8192 with no blobs; insertEntry turns status -1 into 0.
        insertEntry(
            8192,
            true, entry, author, null, null,
            timestamp, text, null, null,
            null, null, null, -1,
            0, 0, 0.0,
            0.0, 0.0, mediaRef, false, endReason
        )
    }

    override fun addOutgoing(
        entry: ChatEntry?,
        timestamp: Long,
        text: String?,
        historyId: String?,
        level: Int,
        recipientCount: Int
    ) {
        // Stores an outgoing item of type 2 with no blobs, keeping level and recipientCount;
        // status -1 becomes 0.
        insertEntry(2, false, entry, null, null, null, timestamp, historyId, text, null, null, null, null, -1, level, recipientCount, 0.0, 0.0, 0.0, null, false, null)
    }

    override fun updateStatus(
        entry: ChatEntry?,
        timestamp: Long,
        emergencyId: String?,
        emergencyKind: String?,
        recipientCount: Int
    ) {
        insertEntry(4096, false, entry, null, null, null, timestamp, emergencyKind, emergencyId, null, null, null, null, -1, 0, recipientCount, 0.0, 0.0, 0.0, null, false, null)
    }

    override fun insertMessage(
        entry: ChatEntry?,
        endReason: String?,
        mediaRef: String?,
        timestamp: Long,
        sessionId: String?,
        subject: String?,
        html: String?,
        body: ByteArray?,
        thumbnail: ByteArray?,
        mime: String?
    ) {
        // For a Channel2, the author is a regular channel user built from the account name.
        val author = if (entry is Channel2) ChannelUser.createRegularUser(
            accountName, null
        ) else null
        // This is the only save path of this kind that passes body and thumbnail bytes, so it can
        // queue image bytes for the pump through storeEncryptedBlob.
        insertEntry(
            8,
            false, entry, author, endReason, mediaRef, timestamp, subject,
            sessionId, null, html, body, thumbnail,
            -1, 0, 0, 0.0, 0.0,
            0.0, null, false, null
        )
    }

    override fun insertIncoming(
        entry: Contact?,
        emergencyId: String?,
        emergencyKind: String?,
        timestamp: Long,
        text: String?,
        readCount: Int,
        status: Int,
        label: String?
    ) {
        insertEntry(
            1,
            false, entry, null, emergencyId, emergencyKind, timestamp, text,
            null, null, null, null,
            null, readCount, 0, status, 0.0, 0.0,
            0.0, label, false, null
        )
    }

    override fun saveLocation(
        entry: Contact?,
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        accuracy: String?,
        altitude: Double,
        id: String?,
        text: String?
    ) {
        insertEntry(
            512,
            false, entry, null, null, null, timestamp, text,
            accuracy, null, null, null, null, -1,
            0, 0, latitude, longitude, altitude,
            id, false, null
        )
    }

    /**
     * Uses the message text as the lookup key, and isSent() selects the sender rules of
     * findItemByKey.
     */
    override fun findContactFor(message: Message2?): Contact? {
        return if (message != null) {
            findItemByKey(message.text, message.isSent())
        } else {
            null
        }
    }

    fun hasEntry(entry: ChatEntry?): Boolean {
        return findLastMessage(entry) != null
    }

    override fun saveLocationMessage(
        entry: ChatEntry?,
        label: ChannelUser?,
        timestamp: Long,
        latitude: Double,
        longitude: Double,
        accuracy: String?,
        altitude: Double,
        id: String?,
        text: String?
    ) {
        insertEntry(
            512,
            true, entry, label, null, null, timestamp, text,
            accuracy, null, null, null, null, -1,
            0, 0, latitude, longitude, altitude,
            id, false, null
        )
    }

    /**
     * Next conversation after contact in getAllPending order, wrapping as findAdjacent does.
     */
    fun nextItem(contact: Contact?): Contact? {
        return findAdjacent(contact, 1)
    }

    /**
     * Previous conversation before contact; a contact that is not listed still starts at index 0.
     */
    fun previousItem(contact: Contact?): Contact? {
        return findAdjacent(contact, -1)
    }

    /**
     * Adds a node to the memory cache that requestImage checks before queueing a load.
     */
    fun cacheBitmap(key: String?, task: FileNode?) {
        memoryCache.insertTask(key, false, task)
    }

    fun addListener(listener: ContactCallback?) {
        listeners.add(listener)
    }

    fun removeListener(listener: ContactCallback?) {
        listeners.remove(listener)
    }

    override fun findLastMessage(contact: Contact?): ChatItem? {
        return if (contact == null) null else findById(contact.getId())
    }

    /** findLastMessage under the name the location screen calls. */
    fun findItemFor(contact: Contact?): ChatItem? = findLastMessage(contact)

    /**
     * Builds the item id from sessionId and the kind in channel, then retires that item's image
     * through moveToRemoved.
     */
    fun removeByAccountKey(sessionId: String?, channel: Int, messageId: String?) {
        if (sessionId != null) {
            moveToRemoved(ChatEntry.buildId(sessionId, channel), messageId)
        }
    }

    fun removeByItem(item: Contact?, mediaRef: String?) {
        if (item != null) {
            moveToRemoved(item.getId(), mediaRef)
        }
    }

    /**
     * Cancels the memory cache's tasks; loadAccount calls this before switching accounts.
     */
    fun clearMemoryCache() {
        memoryCache.cancelAll()
    }

    fun clearCache() = clearMemoryCache()

    /**
     * The recents entry whose time is due first, which the home page's recents timer follows.
     */
    fun getActiveContact(): ContactBase? = findOldest()

    override fun saveMediaRef(
        entry: Contact?,
        timestamp: Long,
        messageId: String?,
        emergencyId: String?,
        mimeType: ConnectionState?
    ) {
        insertEntry(
            8192,
            false, entry, null, null, null, timestamp, emergencyId,
            null, null, null, null, null,
            -1, 0, 0, 0.0, 0.0,
            0.0, messageId, false, mimeType
        )
    }

    override fun deleteOlder(
        entry: Contact?,
        timestamp: Long,
        title: String?,
        messageId: String?
    ) {
        insertEntry(
            8192,
            false, entry, null, null, null, timestamp, messageId,
            null, null, null, null, null,
            -1, 0, 0, 0.0, 0.0,
            0.0, title, true, null
        )
    }

    /**
     * Replaces the single notice receiver; null turns off every storage notice, including the
     * pump's onData.
     */
    fun setStorage(callback: ChatCallback?) {
        storage = callback
    }

    override fun saveThread(
        entry: Contact?,
        messageCount: Long,
        lastSeen: app.contacts.model.ChannelUser?,
        thumbnailId: String?,
        conversationKey: String?
    ) {
        insertEntry(
            8192,
            true, entry, lastSeen, null, null, messageCount, conversationKey,
            null, null, null, null, null,
            -1, 0, 0, 0.0, 0.0,
            0.0, thumbnailId, true, null
        )
    }

    override fun saveMultiPart(
        entry: ChatEntry?,
        timestamp: Long,
        originalText: String?,
        id: String?,
        sessionId: String?,
        level: Int,
        label: ChannelUser?,
        recipientCount: Int
    ) {
        insertEntry(
            2,
            true, entry, label, null, null, timestamp, id,
            originalText, sessionId, null, null,
            null, -1, level, recipientCount, 0.0, 0.0,
            0.0, null, false, null
        )
    }

    override fun saveForward(
        entry: Contact?,
        label: app.contacts.model.ChannelUser?,
        originalSessionId: String?,
        originalMsgId: String?,
        timestamp: Long,
        status: String?,
        level: Int,
        recipientCount: String?
    ) {
        insertEntry(
            1,
            true, entry, label, originalSessionId, originalMsgId, timestamp, status,
            null, null, null, null, null,
            level, 0, 0, 0.0, 0.0,
            0.0, recipientCount, false, null
        )
    }

    /**
     * Stores the item again without blobs, so by the storeEncryptedBlob rules it is added,
     * replaces the old item or refreshes the matching item's status.
     */
    override fun discard(item: ChatItem) {
        storeEncryptedBlob(item, null, null, null)
    }

    override fun saveMeta(
        entry: ChatEntry?,
        timestamp: Long,
        author: String?,
        title: String?,
        mediaRef: String?,
        label: ChannelUser?,
        recipientCount: Int
    ) {
        insertEntry(
            4096,
            true, entry, label, null, null, timestamp, title,
            author, mediaRef, null, null, null,
            -1, 0, recipientCount, 0.0, 0.0,
            0.0, null, false, null
        )
    }

    override fun updateRetry(
        entry: ChatEntry?,
        timestamp: Long,
        id: String?,
        emergencyId: String?,
        retryCount: Int,
        lastError: Int
    ) {
        insertEntry(
            2,
            false, entry, null, null, null, timestamp, emergencyId,
            id, null, null, null, null,
            -1, retryCount, lastError, 0.0, 0.0,
            0.0, null, false, null
        )
    }

    /**
     * Pump op. With an entry, the pump handles that image's two keys directly. Without one, the
     * pump drains marked items from the tail of the image queue.
     */
    private class DeletionMarker(@kotlin.jvm.JvmField var entry: ChatItem? = null)

    /**
     * Pump op carrying bytes to write under the item's full-image key and thumbnail key; either
     * blob may be null.
     */
    private class SaveRequest(
        @kotlin.jvm.JvmField var entry: ChatItem,
        @kotlin.jvm.JvmField var imageBytes: ByteArray?,
        @kotlin.jvm.JvmField var thumbBytes: ByteArray?
    )

    /**
     * Pump op for one image read. When nothing is stored, the op itself is passed to
     * HistoryQueue.fetchMedia. Its id comes from the item's hid and its timestamp from the item
     * time.
     */
    private class LoadRequest(
        entry: ChatItem,
        consumer: TransferListener?,
        listener: HistoryQueue?,
        skipMemory: Boolean
    ) : RemoteMedia(entry.isIncoming) {
        @kotlin.jvm.JvmField
        var entry: ChatItem
        @kotlin.jvm.JvmField
        var consumer: TransferListener?
        @kotlin.jvm.JvmField
        var listener: HistoryQueue?
        @kotlin.jvm.JvmField
        var skipMemory: Boolean

        init {
            this.entry = entry
            this.consumer = consumer
            this.listener = listener
            this.skipMemory = skipMemory
            id = entry.hid
            setTimestamp(entry.time)
        }
    }

    /**
     * Visitor for repository.forEachContact that keeps the non-deleted AdhocChat due soonest.
     * Other contact types are ignored, and on a tie the first one seen stays.
     */
    private class OldestFinder : (Contact?) -> Unit {
        @kotlin.jvm.JvmField
        var oldest: Contact? = null
        private var oldestAge = Long.MAX_VALUE

        override fun invoke(contact: Contact?) {
            if (contact is AdhocChat) {
                if (!contact.isDeleted) {
                    val age = IntervalTable.millisUntilNextInterval(
                        ServerClock.getDeviceTime() - contact.timestamp
                    )
                    if (oldestAge > age) {
                        oldest = contact
                        oldestAge = age
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Body of the pump thread. It pops ops from queue (pendingOps) one at a time under the
         * entries lock and does the storage work outside the lock. When queue is empty it sleeps
         * on signal until a producer wakes it or the stop flag is raised. deletions is the image
         * queue, which the thread drains and trims.
         */
        fun runPump(
            manager: RecentsManager,
            accountId: String?,
            stopFlag: BooleanHolder?,
            signal: Signal?,
            deletions: SortedObjectList?,
            queue: SortedObjectList?,
        ) {
            // A missing argument ends the thread at once.
            if (accountId == null || stopFlag == null || signal == null || deletions == null || queue == null) return
            val store = AppStorage.getInstance() as AppStorage
            while (!stopFlag.getFlag()) {
                do {
                    // Popping under the producers' lock keeps the queue consistent, while the
                    // storage work after it runs unlocked so it does not block callers.
                    val op: Any? = synchronized(manager.entries) {
                        var result: Any? = null
                        if (!queue.empty()) {
                            result = queue.get(0)
                            queue.removeAt(0)
                        }
                        result
                    }
                    if (op is DeletionMarker) {
                        val entry = op.entry
                        if (entry == null) {
                            // Drain trailing queue items that were marked for deletion
                            while (true) {
                                // Takes marked items (sort time Long.MAX_VALUE) off the tail one
                                // by one and stops at the first unmarked item. Both the full-image
                                // key and the thumbnail key of each taken item are passed to the
                                // store.
                                val item = synchronized(manager.entries) {
                                    if (deletions.empty()) return@synchronized null
                                    val last = deletions.get(deletions.size - 1) as ChatItem
                                    if (last.sortTime != Long.MAX_VALUE) return@synchronized null
                                    deletions.removeAt(deletions.size - 1)
                                    last
                                } ?: break
                                Log2.logInfo("Deleting an image from recents " + item.contact)
                                store.hasKey(
                                    RecentImageIds.buildId(
                                        accountId, item.time,
                                        item.id, item.hid, false
                                    )
                                )
                                store.hasKey(
                                    RecentImageIds.buildId(
                                        accountId, item.time,
                                        item.id, item.hid, true
                                    )
                                )
                            }
                        } else {
                            Log2.logInfo("Erasing an image from recents " + entry.contact)
                            store.hasKey(
                                RecentImageIds.buildId(
                                    accountId, entry.time,
                                    entry.id, entry.hid, false
                                )
                            )
                            store.hasKey(
                                RecentImageIds.buildId(
                                    accountId, entry.time,
                                    entry.id, entry.hid, true
                                )
                            )
                        }
                    } else if (op is LoadRequest) {
                        // The consumer can decline the load. op.skipMemory goes both to onCheck
                        // and to buildId's last argument, which picks between the two key
                        // variants.
                        if (op.consumer!!.onCheck(op.id, op.skipMemory)) {
                            // A marked item is not read from storage, so its load falls through to
                            // the listener's fetch.
                            val contactKey: String?
                            val bytes: ByteArray?
                            if (op.entry.sortTime != Long.MAX_VALUE) {
                                contactKey = RecentImageIds.buildId(
                                    accountId, op.getTimestamp2(),
                                    op.entry.id, op.entry.hid, op.skipMemory
                                )
                                bytes = store.getBytes(contactKey)
                            } else {
                                contactKey = null
                                bytes = null
                            }
                            if (bytes != null) {
                                op.consumer!!.onData(op.id, bytes, op.skipMemory, store.getInfo(contactKey))
                            } else {
                                val listener = op.listener
                                if (listener != null) {
                                    listener.fetchMedia(op, op.consumer, op.skipMemory, true)
                                }
                            }
                        }
                    } else if (op is SaveRequest) {
                        val saveOp = op
                        var fullKey: String? = null
                        // Each non-null blob is written under its own key variant: false for the
                        // full image, true for the thumbnail.
                        if (saveOp.imageBytes != null) {
                            fullKey = RecentImageIds.buildId(
                                accountId, saveOp.entry.time, saveOp.entry.id, saveOp.entry.hid, false
                            )
                            store.putBytes(fullKey, saveOp.imageBytes)
                        }
                        var thumbKey: String? = null
                        if (saveOp.thumbBytes != null) {
                            thumbKey = RecentImageIds.buildId(
                                accountId, saveOp.entry.time, saveOp.entry.id, saveOp.entry.hid, true
                            )
                            store.putBytes(thumbKey, saveOp.thumbBytes)
                        }
                        // After a save, the image queue is cut back to 100 from the tail, where
                        // marked items and older images sit, and both keys of each removed item
                        // are passed to the store.
                        while (true) {
                            val old = synchronized(manager.entries) {
                                if (deletions.size <= 100) return@synchronized null
                                val last = deletions.get(deletions.size - 1) as ChatItem
                                deletions.removeAt(deletions.size - 1)
                                last
                            } ?: break
                            store.hasKey(
                                RecentImageIds.buildId(accountId, old.time, old.id, old.hid, false)
                            )
                            store.hasKey(
                                RecentImageIds.buildId(accountId, old.time, old.id, old.hid, true)
                            )
                        }
                        // Each written blob is reported to storage.onData with the item and its
                        // key, false for the full image and true for the thumbnail.
                        val cb = manager.storage
                        if (cb != null) {
                            if (saveOp.imageBytes != null) cb.onData(
                                saveOp.entry, saveOp.imageBytes, false, fullKey
                            )
                            if (saveOp.thumbBytes != null) cb.onData(
                                saveOp.entry, saveOp.thumbBytes, true, thumbKey
                            )
                        }
                    }
                } while (op != null && !stopFlag.getFlag())
                // The inner loop ends when the queue is empty or a stop is requested. The thread
                // sleeps only if not stopped, and a wakeAll after new work or a stop request ends
                // the wait.
                if (!stopFlag.getFlag()) signal.awaitTimeout(Long.MAX_VALUE)
            }
        }
    }
}
