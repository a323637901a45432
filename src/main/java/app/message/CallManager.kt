package app.message

import app.buttons.ButtonBinding
import app.buttons.ButtonOrigin
import app.contacts.model.ChannelUser
import app.contacts.model.Contact
import app.ui.SettingsLookup

/**
 * Call state is passed as a raw Int through getCallState and setState.
 */
interface CallManager {

    fun getToken(): String?
    fun getCurrentContact(): Contact?
    fun getPeer(): Contact?
    fun getOrigin(): MessageOrigin?
    fun getPendingStatus(): MessageStatus?
    fun getStatus(): MessageStatus?
    fun getCallState(): Int

    fun isActive(): Boolean
    fun isListening(): Boolean
    fun isContactInCall(contact: Contact): Boolean
    fun isMuted(contact: Contact): Boolean
    fun isCallingContact(contactId: String): Boolean
    fun isWaiting(contactId: String): Boolean
    fun isInCall(): Boolean
    fun isRinging(): Boolean
    fun isBusy(): Boolean
    fun isConnecting(): Boolean
    /** The connection to the server is being made again after it was lost. */
    val isReconnecting: Boolean
    fun isRunning(): Boolean
    fun isSpeaking(): Boolean

    /**
     * Every argument may be null and the result is nullable, so callers must check for null.
     */
    fun startFrom(
        source: ButtonOrigin?,
        button: ButtonBinding?,
        contact: Contact?,
        subchannel: String?,
        channelUser: ChannelUser?
    ): MessageOrigin?

    fun fromSource(source: ButtonOrigin?): MessageOrigin?
    fun originFor(contact: Contact): MessageOrigin?
    fun emergencyOrigin(contact: Contact, emergencyId: String): MessageOrigin?

    fun setContact(contact: Contact?)
    fun setState(state: Int)
    fun setMuted(muted: Boolean)
    /**
     * Supplies alert settings per ChatMessage; HistoryItemTransformer is one such lookup.
     */
    fun setLookup(lookup: SettingsLookup<ChatMessage>)
    fun getLookup(): SettingsLookup<ChatMessage>

    fun prepare()
    fun start()
    fun end()

    /**
     * The names the audio route, vox, widget and button screens call: the message being sent
     * (getOrigin), starting and ending it, the connection, and stopping everything.
     */
    fun getActiveMessage(): MessageOrigin? = getOrigin()
    fun getActiveCall(): MessageOrigin? = getOrigin()
    fun startMessage(source: ButtonOrigin?, button: ButtonBinding?, contact: Contact?, subchannel: String?, channelUser: ChannelUser?): MessageOrigin? =
        startFrom(source, button, contact, subchannel, channelUser)
    fun endMessage() = end()
    fun stopMessage() = end()
    fun pause() = end()
    fun isConnected(): Boolean = isRunning()
    fun close() = release()
    /** Voice-activated sending, turned on and off from the talk screen. */
    fun startVox()
    fun stopVox()
    /** Whether the last message of the contact can be played again, and playing it. */
    fun hasReplay(contact: Contact): Boolean
    fun replay(contact: Contact)
    /** The same, by contact name (the new-conversations notifier's replay button). */
    fun canReplay(contactName: String): Boolean =
        app.core2.AppState.getClient()?.contactList?.findChannelOrConversation(contactName)?.let { hasReplay(it) } == true
    fun replay(contactName: String) {
        app.core2.AppState.getClient()?.contactList?.findChannelOrConversation(contactName)?.let { replay(it) }
    }
    fun hangUp()
    fun cancel()
    fun reset()
    fun clear()
    fun flush()
    /**
     * The message may be null; progress is a plain integer.
     */
    fun update(message: String?, progress: Int)
    fun enqueue(request: CallRequest)
    fun submit(request: CallRequest)
    fun release()
    /** The contact's call is over: what it still has to play or is playing is dropped. */
    fun remove(contact: Contact)
    /** Looks again at what may play now. */
    fun refresh()
}
