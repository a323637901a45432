/*
 * Handles one incoming text message and returns true only when it was accepted and recorded.
 * Messages from non-chat contacts, channel messages lacking a positive id or a channel user,
 * messages the client rejects and duplicates already in history are refused. Accepted messages are
 * logged to analytics, turned into a ChatItem and discarded from the historyStore. User chats also
 * get a status sent back or a local unread mark. The item is then queued for sync, handed to
 * autoplay unless blocked, and announced to the session.
 */
package app.messaging

import analytics.WrappedEvent
import app.channel.Channel2
import app.channel.BaseChannelUser
import app.channel.ChatEntry
import app.channel.ChatUser
import app.chat.Log2
import app.core.ServerClock
import app.history2.HistoryQueue
import app.history2.SavedTrack
import app.message.HistoryItem
import app.message.MessageWrapper
import app.messages.ChatItem
import app.util2.BooleanHolder

//Handles incoming text messages
class IncomingTextHandler(container: MessagingContext?) : MessageHandler<HistoryItem>(container) {
    override fun process(message: HistoryItem, environment: MessagingContext): Boolean {
        //Incoming text messages from a contact
        val contactType = message.contact.kind
        // The kind is read before the cast, and any contact that is not a ChatEntry returns false.
        val contact = message.contact as? ChatEntry ?: return false
        val user = message.channelUser as BaseChannelUser?
        if (contactType != ChatEntry.KIND_USER && (message.numericId <= 0 || user == null))
            return false
        if (!environment.client.accepts(message))
            return false

        //A regular chat message
        Log2.logInfo("Incoming text message from " + contact)
        val history = environment.conversation
        val events = WrappedEvent.createTextReceivedEvents(contact, message.text, message.time, message.background, message.silent)
        for (event in events) {
            environment.preferences.logEvent(event)
        }

        val messageType = 4096
        // The Pair holds the saved item and the id used for the ChatItem. Without a history it is
        // null and HistoryQueue.appId.
        val id = if (history != null) {
            val accounted = if (contact is ChatUser) {
                history.findCallRecord(contact.name, message.address, true)
            } else if (contact is Channel2) {
                history.findVoiceCall(contact.name, message.address, true)
            } else {
                null
            }
            // A call record or voice call already matching this contact name and address marks a
            // duplicate, which is refused before anything is stored.
            if (accounted != null) {
                //Silently ignore duplicates
                return false
            }

            val chat = SavedTrack(message)
            history.removeChat(chat)
            // The SavedTrack is removed from history first, and its id falls back to history.id
            // when null.
            Pair(chat, chat.id ?: history.id)
        } else {
            Pair(null, HistoryQueue.appId)
        }

        val chatItem = ChatItem(messageType, contact.id, message.time, true, message.text, contactType, contact.name, message.author ?: "", id.second)
        chatItem.setAuthor(user?.owner)
        chatItem.setServersAndSession(null, message.address)
        chatItem.setDeleteTime(ServerClock.getDeviceTime())
        chatItem.recipientCount = message.recipientCount
        chatItem.setMedia(contact)

        environment.historyStore.discard(chatItem)
        val messageId = message.address
        // Only user contacts with a non-empty address get a status. Online it is sent with the id,
        // and offline the item is marked unread and failed locally.
        if (messageId.isNotEmpty()) {
            if (contactType == ChatEntry.KIND_USER) {
                if (environment.isOnline) {
                    environment.sendWithStatus(contact, id.first, messageType, messageId, id.second, false)
                } else {
                    environment.historyStore.setRead(contact, id.second, false)
                    history?.setMessageFailed(id.first, false)
                }
            }
        }

        val savedItem = id.first
        if (environment.settings2.isSyncing() && savedItem != null) {
            //Add to sync queue
            val enqueued = BooleanHolder()
            // The third argument is false only when this is the database's own contact and the
            // environment is paused. A true result triggers a contact refresh, and the holder's
            // flag triggers onPendingChanged.
            if (contact.enqueueItem(savedItem, enqueued, !contact.sameAs(environment.database.getContact()) || !environment.isPaused)) {
                environment.refreshContacts()
            }
            if (enqueued.flag)
                environment.onPendingChanged()
        }
        if (environment.isAutoPlayEnabled() && !contact.isBlockedByMe) {
            environment.networkState?.registerCallbackFor(contact, message.channelUser, message.text)
        }
        // The session is notified with the id from the Pair even when the message was not saved in
        // history.
        environment.session.onContactUpdated(MessageWrapper(message, id.second, 147))
        return true
    }
}
