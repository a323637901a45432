/*
 * Callbacks a host delivers to an add-on: every event, refreshes and resets.
 */
package app.addon

import events.Event

interface AddOnEvents {
    fun onEvent(event: Event)
    fun onRefresh()
    fun onReset()
}
