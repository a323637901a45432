/*
 * Reacts to a chat row selection by asking the controller to check the file of a SavedTrack item.
 * Rows that are not HistoryItems, or that hold other item types, are ignored, while a value that
 * is not a ListItem throws.
 */
package com.seldezo.ui

import app.history2.SavedTrack
import selection.SelectListener

internal class ChatItemSelectListener(
    private val controller: ChatController
) : SelectListener {
    override fun onSelect(value: Any) {
        val item = value as ItemListAdapter.ListItem
        when (val message = (item as? HistoryItem)?.message) {
            is SavedTrack -> controller.checkItemFile(message)
        }
    }
}
