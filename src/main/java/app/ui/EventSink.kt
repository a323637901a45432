/*
 * Takes contact update events and adds or removes StatusObserver listeners.
 */
package app.ui

import events.Event

interface EventSink {
    fun onContactUpdated(event: Event)
    fun addObserver(observer: StatusObserver)
    fun removeObserver(observer: StatusObserver)
}
