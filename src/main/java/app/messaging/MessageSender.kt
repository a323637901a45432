/*
 * Sends call alerts to a single chat user and messages to a channel, then records each outcome in
 * the conversation history, the history store and the caller's callback. The public entry points
 * resolve the live contact through settings2, refresh its change state, build a DownloadTask for
 * the outgoing item and start a send task. That task's completion runs a companion handler:
 * handleSendResult for sendAlert and resendAlert, which share sendAlertInternal, and
 * handleLocationResult for sendChannelMessage. Shared state lives in the MessagingContext. The
 * alert handler acts on history only if the conversation and display name captured at send time
 * are still current.
 */
package app.messaging

import app.channel.ChatUser
import app.channel.Channel2
import app.channel.ChatEntry
import app.chat.CallAlertSender
import app.chat.SendAlertTask
import app.chat.AppServices
import app.core.ServerClock
import app.history2.DownloadTask
import app.history2.MessageHistory
import app.message.OutgoingMessage
import app.buttons.ButtonOrigin
import app.util2.StringUtils
import app.core2.ImageUtils
import app.contacts.model.Contact
import analytics.WrappedEvent
import app.chat.ChatCallbacksInterface
import androidx.annotation.WorkerThread

class MessageSender(private val services: MessagingContext) {
    /**
     * Fails with onFailure(false) unless settings2 resolves the channel to a Channel2. Otherwise
     * the outcome arrives later in handleLocationResult, which receives both the caller's channel
     * and the resolved channel2.
     */
    @WorkerThread
    fun sendChannelMessage(
        channel: Channel2,
        text: String?,
        messageType: Int,
        callbackParameter: String?,
        callback: ChatCallbacksInterface?,
        origin: ButtonOrigin?
    ) {
        val channel2 = services.settings2.find(channel) as? Channel2
        if (channel2 == null) {
            callback?.onFailure(false)
            return
        }

        // A limited context refuses channels that have a dispatch state unless ImageUtils.isEmpty
        // reports callbackParameter as not empty.
        if (services.isLimited &&
            channel2.hasDispatchState() &&
            ImageUtils.isEmpty(callbackParameter)
        ) {
            callback?.onFailure(false)
            return
        }

        updateChannelState(channel2)
        val sendTime = ServerClock.getDeviceTime()
        // The collapsed text serves as messageId and is later stored in the DownloadTask as its
        // alert text.
        val messageId = StringUtils.collapseWhitespace(text)
        val sender = services.createEmergencyMessage(channel2, messageId, messageType, callbackParameter)
        val events = WrappedEvent.createAlertSentEvents(channel2, text, origin)
        // Every alert-sent event is logged here, before it is known whether a sender was created.
        var index = 0
        while (index < events.size) {
            AppServices.getLogger().logEvent(events[index])
            index++
        }

        // The completion block runs with a null queue, whereas sendAlertInternal starts its task
        // on commandQueue.
        if (sender != null) {
            val channelContact = channel2
            sender.start(null) {
                handleLocationResult(
                    sender,
                    callback,
                    channel,
                    channelContact,
                    messageId,
                    sendTime,
                    messageType,
                    this
                )
            }
        }
    }

    /**
     * Sends an alert to one user. notifyUser controls whether an outgoing entry is written to the
     * history store. The synchronous paths end in exactly one callback call, or they hand over to
     * sendAlertInternal.
     */
    @WorkerThread
    fun sendAlert(
        user: ChatUser,
        text: String?,
        callback: ChatCallbacksInterface?,
        notifyUser: Boolean,
        origin: ButtonOrigin?
    ) {
        val liveUser = services.settings2.find(user) as? ChatUser
        updateChannelState(liveUser)
        val deviceTime = ServerClock.getDeviceTime()
        val messageId = StringUtils.collapseWhitespace(text)
        // The task is built even when liveUser is null, in which case its name is null. Message
        // type 0 and a recipient count of 1 match the values written by addOutgoing below.
        val task = DownloadTask(
            false,
            liveUser?.name,
            false,
            messageId,
            deviceTime,
            0,
            null
        )
        task.setRecipientCount(1)
        val history = services.conversation
        val historyStore = services.historyStore
        val id = task.id
        // The store entry is written only if there is a conversation or the context is online, so
        // an offline call with no conversation records nothing here.
        if (notifyUser && (history != null || services.isOnline)) {
            historyStore.addOutgoing(liveUser, deviceTime, messageId, id, 0, 1)
        }

        if (services.isOnline) {
            if (history != null) {
                // The sending flag is set only when a conversation exists. sendAlertInternal and
                // handleSendResult clear it again.
                task.setSending(true)
            }
            if (liveUser != null && liveUser.isActiveNow) {
                val events = WrappedEvent.createAlertSentEvents(liveUser, text, origin)
                var index = 0
                while (index < events.size) {
                    AppServices.getLogger().logEvent(events[index])
                    index++
                }
                services.eventBus.onPresenceChanged(OutgoingMessage(liveUser, task))
                history?.removeChat(task)
                history?.notifyAdded(task, false)
                // The task is non-null, so sendAlertInternal takes the id, text and timestamp from
                // the task rather than from these arguments. Passing notifyUser false means the
                // no-locations branch logs the failure itself.
                sendAlertInternal(liveUser, task, messageId, callback, deviceTime, id, false)
                return
            }

            // A null or inactive user drops through to the shared failure tail below.
            services.settings.warn("Can't send call alert ($liveUser is not a valid user)")
            history?.removeChat(task)
        } else {
            history?.removeChat(task)
            services.addFailedHistory(id, "can't send while not online", false, true)
            if (historyStore.findMessage(liveUser, id) != null) {
                historyStore.markFailed(liveUser, id)
            }

            // Offline with a conversation, the task is handed to resendMessage(task, false, false)
            // and the caller receives onSent(1), not a failure.
            if (history != null) {
                history.resendMessage(task, false, false)
                callback?.onSent(1)
                return
            }
        }

        // The tail is reached when online with no usable user, or when offline with no
        // conversation. Only the second case can also meet history == null with a store entry to
        // mark.
        if (history == null && notifyUser) {
            historyStore.markStatus(liveUser, id, 1, ServerClock.getDeviceTime())
        }
        callback?.onFailure(false)
    }

    /**
     * Resends with notifyUser true. With a null task, the message id and text are null and the
     * timestamp is 0.
     */
    @WorkerThread
    fun resendAlert(user: ChatUser, task: DownloadTask?) {
        sendAlertInternal(user, task, null, null, 0L, null, true)
    }

    /**
     * Null is accepted so that sendAlert can pass an unresolved user.
     */
    private fun updateChannelState(channel: ChatEntry?) {
        if (channel == null) {
            return
        }

        // The change state is read once. ChangedPendingAndNewPending triggers both notifications.
        val changeState = channel.changeState
        if (changeState != Contact.ChangeState.NoChange) {
            services.refreshContacts()
        }

        if (changeState == Contact.ChangeState.ChangedPendingAndNewPending) {
            services.onPendingChanged()
        }
    }

    /**
     * Starts the send if the user has any locations. Otherwise it clears the sending flag and
     * requeues the task on the user.
     */
    @WorkerThread
    private fun sendAlertInternal(
        user: ChatUser,
        task: DownloadTask?,
        text: String?,
        callback: ChatCallbacksInterface?,
        timestamp: Long,
        taskId: String?,
        notifyUser: Boolean
    ) {
        // These values are captured before the asynchronous start, so that handleSendResult can
        // tell whether the conversation changed while the send was running.
        val history = services.conversation
        val conversationName = services.displayName
        val messageId = if (task != null) task.id else taskId
        // The task keeps the alert text where its constructor put it (the fourth argument).
        val displayText = if (task != null) task.subchannelName else text
        val sendTimestamp = if (task != null) task.timestamp else timestamp
        services.addFailedHistory(messageId, "sending", notifyUser, false)
        // messageRemoved decides which path reports to the callback. With a conversation and a
        // task it is false, so onSent(1) fires at the bottom immediately, and handleSendResult
        // gets false as its notifyUser and stays silent. Otherwise only the handler reports.
        val messageRemoved = history == null || task == null
        if (user.locations.isNotEmpty()) {
            val openings = services.createTextMessage(user, displayText, messageId, sendTimestamp, notifyUser)
            if (openings != null) {
                openings.start(services.commandQueue) {
                    handleSendResult(
                        task,
                        history,
                        this,
                        conversationName,
                        user,
                        openings,
                        messageId,
                        notifyUser,
                        messageRemoved,
                        callback
                    )
                }
            }
        } else {
            if (!notifyUser) {
                services.addFailedHistory(messageId, "failed to send (no locations)", false, true)
                // With no task, only the store entry can carry the failure, so status 1 is written
                // for the given id.
                if (task == null) {
                    services.historyStore.markStatus(user, messageId, 1, ServerClock.getDeviceTime())
                }
            }
            task?.setSending(false)
            if (history != null && task != null) {
                // The task is kept on the user for later delivery only when it belongs to a
                // conversation.
                user.addItem(task)
            }
            if (notifyUser) {
                services.flushPending()
            }
        }

        // This runs right after start returns, before the send result is known.
        if (!messageRemoved) {
            callback?.onSent(1)
        }
    }

    companion object {
        /**
         * Arguments arrive positionally: sendAlertInternal's notifyUser fills isPush, and its
         * messageRemoved fills notifyUser. isPush therefore drives logging and flushPending, while
         * notifyUser drives the final callback.
         */
        fun handleSendResult(
            task: DownloadTask?,
            history: MessageHistory?,
            messageSender: MessageSender,
            conversationName: String?,
            user: ChatUser,
            openings: SendAlertTask,
            messageId: String?,
            isPush: Boolean,
            notifyUser: Boolean,
            callback: ChatCallbacksInterface?
        ) {
            // failed stays true unless a successful send or a handled non-auth failure clears it.
            // This includes the case where the guard below rejects a stale conversation.
            var failed = true
            task?.setSending(false)
            // Identity comparison means a replaced conversation object skips all history updates,
            // even if it is equal in content.
            if (history === messageSender.services.conversation &&
                conversationName == messageSender.services.displayName
            ) {
                task?.setDeliveryInfo(user, openings.recipients)
                val liveUser = messageSender.services.settings2.find(user)
                if (liveUser != null && liveUser.isActiveNow) {
                    val item = messageSender.services.historyStore.findMessage(liveUser, messageId)
                    var fallback: Boolean
                    if (openings.isSent()) {
                        val timeSent = ServerClock.getDeviceTime()
                        messageSender.services.addFailedHistory(messageId, "sent", isPush, false)
                        // Items with status 3 or 4 are left unchanged.
                        if (item != null && item.status != 3 && item.status != 4) {
                            // Status 2 is written for a connected user and 3 otherwise. Items
                            // already at 3 or 4 are not overwritten.
                            val status = if (liveUser.isConnected()) 2 else 3
                            messageSender.services.historyStore.markStatus(liveUser, messageId, status, timeSent)
                        }
                        if (history != null && task != null &&
                            task.status != 3 && task.status != 4
                        ) {
                            history.updateItemStatus(
                                task,
                                if (liveUser.isConnected()) 2 else 3,
                                timeSent
                            )
                        }
                        failed = false
                        fallback = false
                    } else {
                        messageSender.services.addFailedHistory(messageId, "failed to send", isPush, true)
                        val failReason = openings.error ?: ""
                        // "authorise" marks the store item and the task as failed or sent instead
                        // of retrying, and triggers setContact below.
                        val requestAuth = failReason == "authorise"
                        // "inbox full" clears the contact's messages and skips the send-failed
                        // mark. While online it queues the task for retry.
                        val onlyHeadset = failReason == "inbox full"
                        if (onlyHeadset) {
                            liveUser.clearMessages()
                        }

                        if (item != null &&
                            item.status != 3 &&
                            item.status != 4
                        ) {
                            // For example, an online send that is not an auth failure, on an item
                            // with readCount 0, sets fallback to true. If readCount is 1, fallback
                            // stays false unless the task check below sets it.
                            fallback = !requestAuth &&
                                messageSender.services.isOnline &&
                                item.readCount == 0
                            if (!requestAuth) {
                                if (!onlyHeadset) {
                                    messageSender.services.historyStore.markFailed(liveUser, messageId)
                                }
                            } else {
                                messageSender.services.historyStore.markFailed(liveUser, messageId)
                            }
                        } else {
                            fallback = false
                        }

                        if (history != null && task != null) {
                            val status = task.status
                            if (status != 3 && status != 4) {
                                // The OR keeps a fallback already set from the store item. The
                                // task can only add one, using its own retryCount instead of
                                // readCount.
                                fallback = fallback or (!requestAuth &&
                                    messageSender.services.isOnline &&
                                    task.retryCount == 0)
                                if (!requestAuth) {
                                    if (!onlyHeadset) {
                                        history.resendMessage(task, messageSender.services.isOnline, true)
                                    }
                                    if (messageSender.services.isOnline &&
                                        (onlyHeadset || liveUser.isBusy())
                                    ) {
                                        liveUser.addItem(task)
                                    }
                                    // A non-auth failure with a conversation counts as handled,
                                    // because the task was resent or requeued, so the callback
                                    // later receives onSent(1).
                                    failed = false
                                } else {
                                    // On an auth failure the task is marked sent rather than
                                    // resent, and failed stays true.
                                    history.markMessageSent(task)
                                }
                            }
                        }

                        if (requestAuth) {
                            // The contact is looked up again by user name, not taken from
                            // liveUser.
                            val conversation = messageSender.services.settings2
                                .findUser(user.name)
                            messageSender.services.setContact(conversation)
                        }
                    }
                    // onAlertFailed is called for the user when a fallback was flagged or when the
                    // send did not succeed.
                    if (fallback || !openings.isSent()) {
                        messageSender.services.onAlertFailed(user.name)
                    }
                } else {
                    messageSender.services.addFailedHistory(messageId, "failed (contact not found)", isPush, true)
                    val failTime = ServerClock.getDeviceTime()
                    // An inactive or missing contact is marked with status 1 through the store's
                    // contact looked up by user.id, since liveUser may be null here.
                    messageSender.services.historyStore.markStatus(
                        messageSender.services.historyStore.findContact(user.id),
                        messageId,
                        1,
                        failTime
                    )
                    if (history != null && task != null) {
                        history.updateItemStatus(task, 1, failTime)
                    }
                }
                // isPush carries sendAlertInternal's notifyUser, so the queue is flushed only for
                // resends.
                if (isPush) {
                    messageSender.services.flushPending()
                }
            }

            if (notifyUser) {
                if (failed) {
                    // Without a task, the store entry is the only record, so it gets status 1
                    // before the failure is reported.
                    if (task == null) {
                        messageSender.services.historyStore.markStatus(user, messageId, 1, ServerClock.getDeviceTime())
                    }
                    callback?.onFailure(false)
                } else {
                    callback?.onSent(1)
                }
            }
        }

        /**
         * Receives the channel send result. channel is the caller's object, used for
         * allowsEmptyAlerts, and channelContact is the instance resolved from settings2, used for
         * the task and the store.
         */
        fun handleLocationResult(
            result: CallAlertSender,
            callback: ChatCallbacksInterface?,
            channel: Channel2,
            channelContact: Channel2,
            messageId: String?,
            timestamp: Long,
            messageType: Int,
            messageSender: MessageSender
        ) {
            if (!result.sent) {
                // The boolean is true only when the error text is "no recipient". A null error
                // becomes an empty string and yields false.
                callback?.onFailure((result.error ?: "") == "no recipient")
                return
            }

            val mediaId = result.recipients
            // For example, 3 recipients record the task and call onSent(3). With 0 recipients this
            // happens only if the channel allows empty alerts; otherwise the result is
            // onFailure(true).
            if (mediaId > 0 || channel.allowsEmptyAlerts()) {
                val task = DownloadTask(
                    false,
                    channelContact.name,
                    true,
                    messageId,
                    timestamp,
                    messageType,
                    null
                )
                task.setSenderInfo(result.voiceId)
                task.setRecipientCount(mediaId)
                task.setDeliveryInfo(channelContact, result.recipients)
                messageSender.services.eventBus.onPresenceChanged(OutgoingMessage(channelContact, task))
                messageSender.services.conversation?.removeChat(task)
                // Unlike sendAlert, the store entry uses the caller's messageType and the actual
                // recipient count.
                messageSender.services.historyStore.addOutgoing(
                    channelContact,
                    timestamp,
                    messageId,
                    task.id,
                    messageType,
                    mediaId
                )
                callback?.onSent(mediaId)
                return
            }

            callback?.onFailure(true)
        }
    }
}
