/*
 * Takes an incoming alert, checks whether it can be delivered, and turns it into a stored chat
 * item plus follow-up actions. process returns false when the contact is not a ChatEntry or fails
 * the extra checks, the client does not accept the message, or the open conversation already has a
 * matching call. Otherwise it logs analytics events and builds a ChatItem tied to a context id. It
 * then either sends a status or marks the item read and failed, depending on connectivity, may
 * start playback, and finally notifies the session.
 */
package app.messaging

import app.channel.ChatEntry
import app.channel.ChatUser
import app.channel.Channel2
import app.contacts.model.ChannelUser
import app.core.ServerClock
import app.core2.AppState
import app.history2.BaseItem
import app.history2.DownloadTask
import app.history2.HistoryQueue
import app.message.BaseMessage
import app.message.MessageWrapper
import app.messages.ChatItem
import app.settings2.ConfigAccess
import app.ui.AppGlobals
import analytics.WrappedEvent

/**
 * Handles alert messages.
 */
class AlertHandler(messageContext: MessagingContext?) : MessageHandler<BaseMessage>(messageContext) {

    override fun process(message: BaseMessage, ctx: MessagingContext): Boolean {
        // Throws ClassCastException if the message does not also implement MessageInfo, and
        // smart-casts it for the rest of the method.
        message as MessageInfo
        val contact = message.contact
        val messageType = contact.kind
        val isChannelOrChat = messageType == 0
        val canDeliver = contact is ChatEntry
        if (!canDeliver) return false

        // Kinds other than 0 also need a positive id (a channel's "ts", as IncomingTextHandler
        // reads it), a positive status and a location.
        if (!isChannelOrChat && (message.numericId <= 0 || message.getStatus() <= 0 || message.channelUser == null)) {
            return false
        }

        if (!ctx.client.accepts(message)) {
            return false
        }

        val config: ConfigAccess = AppState.getConfig()

        AppGlobals.logSink.info("Incoming alert from $contact")
        val history = ctx.conversation

        // Analytics events are logged before the conversation check, so they are recorded even
        // when that check later returns false.
        for (event in WrappedEvent.createAlertReceivedEvents(contact, message.getMessage(), message.time, message.background, message.silent)) {
            ctx.preferences.logEvent(event)
        }

        var displayMessage: BaseItem? = null
        val contextId = if (history != null) {
            val channelUser = contact
            val channelName = message.address
            // Goes on only when neither lookup finds an existing call for this contact name and
            // address. A ChatUser is checked with findChannelCall and a Channel2 with
            // findUserCall.
            if ((channelUser !is ChatUser || history.findChannelCall(channelUser.getName(), channelName, true) == null) &&
                (channelUser !is Channel2 || history.findUserCall(channelUser.getName(), channelName, true) == null)
            ) {
                val autoItem = DownloadTask(message)
                history.removeChat(autoItem)
                displayMessage = autoItem
                // The context id is the new item's id, or the conversation's id when the item has
                // none.
                autoItem.id ?: history.id
            } else {
                return false
            }
        } else {
            // With no open conversation there is no display item, and the id comes from
            // HistoryQueue.
            HistoryQueue.appId
        }

        val tag = message.author ?: ""
        val chatMessage = ChatItem(
            2,
            contact.getId(),
            message.date,
            true,
            message.getMessage(),
            messageType,
            contact.getName(),
            tag,
            contextId
        )

        val sender: ChannelUser? = message.channelUser as ChannelUser?
        chatMessage.setAuthor(sender?.owner)

        val loadOlder = false
        val channelTag = message.address
        chatMessage.setServersAndSession(null, channelTag)

        chatMessage.setDeleteTime(ServerClock.getDeviceTime())
        chatMessage.setRecipientCount(message.recipientCount)
        chatMessage.setMedia(contact)
        chatMessage.setLevel(message.getStatus())

        ctx.historyStore.discard(chatMessage)

        // Only kind 0 contacts with a non-empty address trigger a send or the offline fallback.
        if (channelTag.isNotEmpty() && messageType == 0) {
            if (ctx.isOnline) {
                ctx.sendWithStatus(
                    contact,
                    displayMessage,
                    2,
                    channelTag,
                    contextId,
                    false
                )
            } else {
                ctx.historyStore.setRead(
                    contact,
                    contextId,
                    loadOlder
                )
                // Offline, the display item created above, if any, is also flagged as failed in
                // the open conversation.
                displayMessage?.let { item ->
                    history?.setMessageFailed(item, false)
                }
            }
        }

        // Playback is skipped for contacts this user has blocked, and when networkState is null.
        if (ctx.isAutoPlayEnabled() && !contact.isBlockedByMe()) {
            val callback = ctx.networkState
            callback?.playItem(
                contact,
                message.channelUser,
                message.getMessage()
            )
        }

        val notification = MessageWrapper(message, contextId, 51)
        ctx.session.onContactUpdated(notification)

        return true
    }
}
