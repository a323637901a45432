package notifications

import events.Event

/**
 * Event 50: the named channel changed.
 */
class ChannelNameEvent(private val channelName: String?) : Event(50) {
    fun getChannelName(): String? = channelName
}
