/*
 * Emits a date separator group before a history item when its server-time day differs from the
 * previous item's day. The previous day is kept between calls, so items must arrive in list order.
 * updateEditMode must run first to reset it.
 */
package app.history4

import app.core.ServerClock
import app.history2.BaseItem
import app.history3.Message2
import com.seldezo.ui.HistoryListItemGroup
import com.seldezo.ui.ModeListItem

class DateSeparatorProvider : HistoryItemProvider {

    private var showHeader = false
    private var lastDay = 0L
    private var reversed = false

    override fun updateEditMode(canLoadMore: Boolean, editMode: HistoryButtonType, loadIndex: Int, pageSize: Int, showDividers: Boolean) {
        reversed = canLoadMore
        showHeader = showDividers
        lastDay = 0L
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
        val time = ServerClock.toServerTime(historyItem.timeSentMs)
        // Whole days since the epoch, counted in server time: for example, 90,000,000 ms gives day
        // 1.
        val day = time / 86400000L
        val lastDay = this.lastDay
        // Zero in lastDay means no item has been seen yet. When reversed is true, the first item
        // gets no separator; otherwise it always gets one.
        return if (day != lastDay && (lastDay != 0L || !reversed)) {
            this.lastDay = day
            HistoryState.Loaded(listOf(HistoryListItemGroup(time, showHeader)))
        } else {
            this.lastDay = day
            HistoryState.Empty
        }
    }
}
