/*
 * Builds the rows for each history item. Certain readCount values get a call status row. Supported
 * item types get a HistoryItem row, preceded by any rows from an optional delegate. Other types
 * get nothing. updateEditMode stores the paging and edit state and forwards it to the delegate,
 * and canInsertAt decides, as a side effect of building, which item triggers loading the next
 * page.
 */
package app.history4

import app.history2.BaseDownloadTask
import app.history2.CallHistoryEntry
import app.history2.CallRecordEntry
import app.history2.ChannelItem
import app.history2.ContactHistoryEntry
import app.history2.DownloadTask
import app.history2.FlaggedItem
import app.history2.LargeItem
import app.history2.LocalMedia
import app.history2.MediaEntry
import app.history2.MessageHistoryEntry
import app.history2.RemoteMedia
import app.history2.SavedPlace
import app.history2.SavedTrack
import app.history2.SmallItem
import app.history2.TitledItem
import app.history2.BaseItem
import app.history3.Message2
import app.util2.ListUtils
import com.seldezo.ui.HistoryItem
import com.seldezo.ui.ModeListItem

class HistoryListBuilder @JvmOverloads constructor(private val delegate: HistoryItemProvider? = null) : ItemInsertionPolicy {
    private var showDividers = false
    private var threshold = 0
    private var canLoadMore = false
    private var nextLoadIndex = 0
    private var pageSize = 0
    private var editMode = HistoryButtonType.NONE

    /**
     * Each page boundary fires once, because a true result moves nextLoadIndex on by pageSize. For
     * example, with loadIndex 20 and pageSize 20, index 25 with 10 current items gives 25 >= 20
     * and 10 <= 10: the result is true, and the next boundary is 40.
     */
    override fun canInsertAt(index: Int, currentItems: Collection<Any>): Boolean {
        if (!canLoadMore) {
            return false
        }
        val canInsert = index >= nextLoadIndex && currentItems.size <= threshold / 2
        if (canInsert) {
            nextLoadIndex += pageSize
        }
        return canInsert
    }

    override fun updateEditMode(canLoadMore: Boolean, editMode: HistoryButtonType, loadIndex: Int, pageSize: Int, showDividers: Boolean) {
        this.canLoadMore = canLoadMore
        this.editMode = editMode
        this.nextLoadIndex = loadIndex
        // threshold keeps the initial loadIndex while nextLoadIndex advances, so the size limit
        // stays at half of it.
        this.threshold = loadIndex
        this.pageSize = pageSize
        this.showDividers = showDividers
        delegate?.updateEditMode(canLoadMore, editMode, loadIndex, pageSize, showDividers)
    }

    override fun createListItems(
        environment: ItemContext,
        index: Int,
        currentItems: List<ModeListItem>,
        oldSelectedItems: List<Message2>?,
        currentSelectedItems: List<Message2>,
        historyItem: BaseItem,
        itemCallback: HistoryActions?
    ): HistoryState {
        // These readCount values yield one CallStatusItem and skip delegate rows, the load-more
        // check and the edit-mode handling.
        when (historyItem.readCount) {
            65536,
            131072,
            1048576,
            2097152 -> {
                val missedItem = CallStatusItem(environment.locale, environment.displayNames, historyItem, showDividers)
                return HistoryState.Loaded(listOf(missedItem))
            }
            else -> {}
        }
        // Only these item types produce rows; any other type returns Empty.
        val supportChecks = when (historyItem) {
            is BaseDownloadTask,
            is DownloadTask,
            is RemoteMedia,
            is FlaggedItem,
            is LargeItem,
            is SmallItem,
            is ChannelItem,
            is MediaEntry,
            is LocalMedia,
            is SavedPlace,
            is MessageHistoryEntry,
            is TitledItem,
            is SavedTrack,
            is CallRecordEntry,
            is ContactHistoryEntry,
            is CallHistoryEntry -> true
            else -> false
        }
        if (!supportChecks) {
            return HistoryState.Empty
        }
        // Calling canInsertAt here advances nextLoadIndex whenever it returns true.
        val canLoadMore = canInsertAt(index, currentItems)
        val item = HistoryItem(environment, itemCallback, canLoadMore)
        val parts = ArrayList<ModeListItem>()
        // Delegate rows, such as a date separator, come before the item row; a delegate result
        // that is not Loaded adds nothing.
        delegate?.createListItems(environment, index, currentItems, oldSelectedItems, currentSelectedItems, historyItem, itemCallback)?.let { delegateState ->
            if (delegateState is HistoryState.Loaded) {
                parts.addAll(delegateState.items)
            }
        }
        if (editMode != HistoryButtonType.NONE) {
            val name = item.message
            item.setMode(editMode, null)
            // findSorted searches oldSelectedItems with the name comparator, so that list must be
            // sorted by it. A match is copied into currentSelectedItems, keeping that list sorted
            // and without duplicates.
            if (oldSelectedItems != null) {
                val checked = ListUtils.findSorted(HistoryItem.getNameComparator(), oldSelectedItems, name) != null
                item.setChecked(checked, null)
                if (checked) {
                    ListUtils.addUniqueSorted(HistoryItem.getNameComparator(), currentSelectedItems, name)
                }
            }
        }
        // The size is taken before this item's row is added to the list.
        historyItem.setListSize(currentItems.size)
        parts.add(item)
        return HistoryState.Loaded(parts)
    }
}
