/*
 * Callback for changes to one call channel and for clearing all channel state.
 */
package app.notifications

import app.calls.CallChannel

interface ChannelListener {
    fun onChannelUpdated(channel: CallChannel)
    fun onCleared()
}
