/*
 * Contract for turning one history item into list rows. updateEditMode passes the paging and edit
 * state for a pass, and createListItems is then called per item; DateSeparatorProvider keeps state
 * between those calls.
 */
package app.history4

import app.history2.BaseItem
import app.history3.Message2
import com.seldezo.ui.ModeListItem

interface HistoryItemProvider {
    fun updateEditMode(canLoadMore: Boolean, editMode: HistoryButtonType, loadIndex: Int, pageSize: Int, showDividers: Boolean)
    fun createListItems(
        environment: ItemContext,
        index: Int,
        currentItems: List<ModeListItem>,
        oldSelectedItems: List<Message2>?,
        currentSelectedItems: List<Message2>,
        historyItem: BaseItem,
        itemCallback: HistoryActions?
    ): HistoryState
}
