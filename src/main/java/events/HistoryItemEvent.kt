package events

import app.history2.BaseItem

/**
 * Event 44: one history item changed; a silent change asks for no redraw.
 */
class HistoryItemEvent(private val item: BaseItem?, private val silent: Boolean) : Event(44) {
    fun getItem(): BaseItem? = item

    fun isSilent(): Boolean = silent
}
