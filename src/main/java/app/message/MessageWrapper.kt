/*
 * Wraps a BaseMessage and an optional label as an Event with the given priority.
 */
package app.message

import events.Event

class MessageWrapper(
    val message: BaseMessage,
    val label: String?,
    priority: Int
) : Event(priority)
