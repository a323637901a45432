package notifications

import events.Event

/**
 * Event 85: a user's role on a channel changed. The action codes come in pairs: 1/2 block,
 * 3/4 trust, 5/6 moderator, 7/8 admin, 9/10 gag.
 */
class ChannelUserEvent(private val channelName: String?, private val userName: String?, private val action: Int) : Event(85) {
    fun getChannelName(): String? = channelName

    fun getUserName(): String? = userName

    fun getAction(): Int = action
}
