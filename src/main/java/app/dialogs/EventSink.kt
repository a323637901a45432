/*
 * Declares callbacks that each receive one message type, with onListUpdated taking any
 * BaseMessage.
 */
package app.dialogs

import app.message.BaseMessage
import app.message.ChatMessage
import app.message.OutgoingMessage
import app.message.VoiceInEnd
import app.message.VoiceOutEnd
import app.message.VoiceOutStart

interface EventSink {
    fun onWarningShown(message: VoiceInEnd)

    fun onPresenceChanged(message: OutgoingMessage)

    fun onAccountChanged(message: VoiceOutStart)

    fun onRecentChanged(message: VoiceOutEnd)

    fun onListUpdated(message: BaseMessage)

    fun onMessageReceived(message: ChatMessage)
}
