/*
 * Lists what the panel controller asks of the active dispatch view model: show notice, channel
 * label, playback state and permission checks.
 */
package app.dispatch

import app.analytics.CallEventLogger.CallMethod
import app.contacts.model.ChannelUser
import app.message.ChatMessage

interface ContactActions {

    fun onShown()

    fun getChannelLabel(user: ChannelUser): String?

    fun setPlaying(playing: Boolean)

    fun isEnabled(): Boolean

    fun isAllowed(user: ChannelUser, method: CallMethod): Boolean

    fun isMessageEnabled(message: ChatMessage): Boolean
}
