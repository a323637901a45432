package events

/**
 * Event 43: history items were added, changed or removed; each list may be null.
 */
class HistoryUpdatedEvent(
    val added: List<Any?>?,
    val changed: List<Any?>?,
    val removed: List<Any?>?
) : Event(43)
