package dispatch

import app.calls.CallChannel
import app.contacts.model.ChannelUser
import app.core.ServerClock
import app.ui.AppGlobals
import app.history2.BaseItem
import app.history2.CallHistoryEntry
import app.history4.HistoryButtonType
import app.history4.HistoryActions
import app.history4.HistoryItemProvider
import app.history4.HistoryState
import app.history4.ItemContext
import app.history4.ItemContextImpl
import app.history4.ItemInsertionPolicy
import app.history3.Message2
import com.seldezo.ui.HistoryItem as ListHistoryItem
import com.seldezo.ui.ModeListItem

/**
 * Groups items that share one serverTime on sequential call channels into a single list entry.
 * Every other item goes straight to baseProcessor.
 */
class HistoryItemHandler(private val baseProcessor: ItemInsertionPolicy, private val nextProcessor: HistoryItemProvider) : HistoryItemProvider {
    /**
     * Holds entries still waiting for more items with the same serverTime. It grows until
     * updateEditMode clears it.
     */
    private val pendingChats = HashMap<Long, ListHistoryItem>()
    /**
     * Holds ids whose group is finished, so later items with them yield Empty. It grows until
     * updateEditMode clears it.
     */
    private val completedIds = ArrayList<Long>()

    override fun updateEditMode(canLoadMore: Boolean, editMode: HistoryButtonType, loadIndex: Int, pageSize: Int, showDividers: Boolean) {
        this.baseProcessor.updateEditMode(canLoadMore, editMode, loadIndex, pageSize, showDividers)
        // Clearing after the base update drops any merges in progress, so items seen again
        // afterwards start new entries.
        this.pendingChats.clear()
        this.completedIds.clear()
    }

    override fun createListItems(environment: ItemContext, index: Int, currentItems: List<ModeListItem>, oldSelectedItems: List<Message2>?, currentSelectedItems: List<Message2>, historyItem: BaseItem, itemCallback: HistoryActions?): HistoryState {
        // Items with serverTime zero or less, or from a channel that is not sequential, skip the
        // grouping below.
        if (historyItem.serverTime > 0) {
            var channel = environment.contact as? CallChannel
            if (channel?.callStore?.sequential == true) {
                if (this.completedIds.contains(historyItem.serverTime)) {
                    return HistoryState.Empty
                }
                val pending = this.pendingChats[historyItem.serverTime]
                if (pending != null) {
                    // Kind 131072 sets the sent time. Other kinds only move the received time
                    // earlier, or set it while the pending time is still 0.
                    if (historyItem.readCount == 131072) {
                        pending.message.setTimeSent(historyItem.timeSentMs)
                    } else if (historyItem.timeSentMs < pending.message.timeSentMs || pending.message.timeSentMs == 0L) {
                        pending.message.setTimeReceived(historyItem.timeSentMs)
                    }
                    if (historyItem is CallHistoryEntry) {
                        // A caption is required to build a sender. The file name falls back to the
                        // pending location when the item has none.
                        val sender = if (historyItem.caption == null) {
                            null
                        } else {
                            ChannelUser.FACTORY.createRegularUser(historyItem.caption, historyItem.location)
                        }
                        if (sender != null) {
                            pending.message.setSource(sender)
                            pending.message.setFileName(historyItem.location.takeUnless { it.isNullOrEmpty() } ?: pending.message.location)
                        }
                        // Kind 65536 returns the merged entry at once. Other kinds keep it pending
                        // and return Loading.
                        if (historyItem.readCount == 65536) {
                            return HistoryState.Loaded(listOf(pending))
                        }
                    } else if (historyItem.isLive) {
                        pending.message.setSource(historyItem.author ?: pending.message.author)
                        pending.message.setFileName(historyItem.location.takeUnless { it.isNullOrEmpty() } ?: historyItem.author.displayNameOf() ?: pending.message.location)
                    }
                    // Kind 131072 closes the group by moving the id to completedIds, so further
                    // items with that id return Empty.
                    if (historyItem.readCount == 131072) {
                        this.pendingChats.remove(historyItem.serverTime)
                        this.completedIds.add(historyItem.serverTime)
                    }
                    return HistoryState.Loading
                }
                channel = environment.contact as? CallChannel
                val activeCall = channel?.callStore?.findActive()
                // The active call with this id is built once and marked completed straight away,
                // so no pending state is kept for it.
                if (activeCall != null && activeCall.id == historyItem.serverTime) {
                    // Status 3 or 4 also records the end time and puts nextProcessor's loaded
                    // items ahead of this entry. Other statuses return Updated with only this
                    // entry.
                    val audioCall = activeCall.status == 3 || activeCall.status == 4
                    val uaddr = if (audioCall) 524288 else 262144
                    val user = ChannelUser.FACTORY.createRegularUser(activeCall.dispatcher, environment.contactList.getContactByNameAndType(activeCall.dispatcher, 0)?.displayName)
                    val entry = CallHistoryEntry(uaddr, environment.contact, activeCall.user, activeCall.authorName, user, true, activeCall.id, activeCall.firstTimestamp)
                    val li = ListHistoryItem(ItemContextImpl(entry, environment.contact, environment.displayNames, environment.config, environment.contactList), itemCallback, false)
                    this.completedIds.add(historyItem.serverTime)
                    li.message.setTimeReceived(activeCall.firstTimestamp)
                    if (audioCall) {
                        val loaded = ArrayList<ModeListItem>()
                        val subdued = this.nextProcessor.createListItems(environment, index, currentItems, oldSelectedItems, currentSelectedItems, historyItem, itemCallback)
                        if (subdued is HistoryState.Loaded) {
                            loaded.addAll(subdued.items)
                        }
                        li.message.setTimeSent(activeCall.endedAt)
                        loaded.add(li)
                        return HistoryState.Loaded(loaded)
                    }
                    return HistoryState.Updated(listOf(li))
                }
                // This resolves to the author for every kind except 131072, which gets null. The
                // peer passed below is set only for live kind 65536 items.
                val mobi = (if (historyItem.readCount == 65536 && historyItem.isLive) historyItem.author else null) ?: (if (historyItem.readCount == 131072) null else historyItem.author)
                val entry2 = CallHistoryEntry(524288, environment.contact, mobi?.getName() ?: "", historyItem.location.takeUnless { it.isNullOrEmpty() } ?: mobi.displayNameOf(), if (historyItem.readCount == 65536 && historyItem.isLive) historyItem.author else null, true, historyItem.serverTime, ServerClock.getDeviceTime())
                val li2 = ListHistoryItem(ItemContextImpl(entry2, environment.contact, environment.displayNames, environment.config, environment.contactList), itemCallback, this.baseProcessor.canInsertAt(index, currentItems))
                if (historyItem.readCount == 65536) {
                    if (historyItem.isLive) {
                        li2.message.setFileName(historyItem.location.takeUnless { it.isNullOrEmpty() } ?: historyItem.author.displayNameOf())
                    }
                    li2.message.setTimeReceived(historyItem.timeSentMs)
                }
                if (historyItem.readCount == 131072) {
                    li2.message.setTimeSent(historyItem.timeSentMs)
                }
                // Only kind 65536 shows the new entry now, after nextProcessor's items. Other
                // kinds store it and return Empty until a later item with the same serverTime
                // completes it.
                return if (historyItem.readCount == 65536) {
                    val loaded = ArrayList<ModeListItem>()
                    val subdued = this.nextProcessor.createListItems(environment, index, currentItems, oldSelectedItems, currentSelectedItems, historyItem, itemCallback)
                    if (subdued is HistoryState.Loaded) {
                        loaded.addAll(subdued.items)
                    }
                    this.pendingChats[historyItem.serverTime] = li2
                    loaded.add(li2)
                    HistoryState.Loaded(loaded)
                } else {
                    this.pendingChats[historyItem.serverTime] = li2
                    HistoryState.Empty
                }
            }
        }
        return this.baseProcessor.createListItems(environment, index, currentItems, oldSelectedItems, currentSelectedItems, historyItem, itemCallback)
    }

    /**
     * A null receiver gives null, so callers can chain another fallback with ?:.
     */
    private fun ChannelUser?.displayNameOf(): String? {
        return this?.let {
            AppGlobals.displayNames.formatName(it.getName() ?: "", null, false)
        }
    }
}
