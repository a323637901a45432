package events

/**
 * Event 108: the content of these history items was reloaded.
 */
class HistoryItemsChangedEvent(private val items: List<Any?>?) : Event(108) {
    fun getItems(): List<Any?>? = items
}
