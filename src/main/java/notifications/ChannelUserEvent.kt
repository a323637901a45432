package notifications

import app.request.LoginRequest

/**
 * Event 85: a user's role on a channel changed. The action codes come in pairs: 1/2 block,
 * 3/4 trust, 5/6 moderator, 7/8 admin, 9/10 gag. The channel screens read the same event as a
 * LoginRequest: the action as its mode, the channel as its username, the user as its password.
 */
class ChannelUserEvent(channelName: String?, userName: String?, action: Int) : LoginRequest(action, channelName, userName) {
    fun getChannelName(): String? = username

    fun getUserName(): String? = password

    fun getAction(): Int = mode
}
