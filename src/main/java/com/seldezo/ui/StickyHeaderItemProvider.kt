/*
 * Supplies the sticky header for a position in the chat history list. A new HistoryListItemGroup
 * is built from the item's time. There is no header when there is no adapter or the item is
 * neither a group nor a HistoryItem.
 */
package com.seldezo.ui

import app.core.ServerClock

class StickyHeaderItemProvider(private val fragment: ChatController) :
    StickyHeaderLayout.HeaderIdentifier<HistoryListItemGroup> {

    override fun getHeaderForPosition(position: Int): HistoryListItemGroup? {
        var result: HistoryListItemGroup? = null
        val adapter = AdapterUtils.getAdapterOf(fragment.listView)
        if (adapter != null) {
            val item = adapter.getItem(position)
            if (item is HistoryListItemGroup) {
                // A group is copied by its timestamp, while a HistoryItem's message timestamp is
                // first converted with ServerClock.toServerTime.
                result = HistoryListItemGroup(item.timestamp, false)
            } else if (item is HistoryItem) {
                val timestamp = item.message.timestamp
                val timeutc = ServerClock.toServerTime(timestamp)
                result = HistoryListItemGroup(timeutc, false)
            }
        }
        return result
    }
}
