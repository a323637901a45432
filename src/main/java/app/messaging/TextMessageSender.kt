/*
 * Sends outgoing text to a channel or a user, recording each message in the current conversation
 * history and in the controller's history store, then settles its status when the asynchronous
 * send reports back. Both entry points collapse whitespace, notify contact changes, log analytics
 * events and add a history entry before dispatching. User sends go through sendTextMessage, which
 * resend also reuses with a stored SyncLock. Results land in onTextSent or onSendResult, and every
 * failure path shown writes status 1.
 */
package app.messaging

import analytics.WrappedEvent
import androidx.annotation.WorkerThread
import app.channel.Channel2
import app.channel.ChatEntry
import app.channel.ChatUser
import app.chat.AppServices
import app.chat.SendTextTask
import app.chat.TaskCallback
import app.chat.TextMessageRequest
import app.contacts.model.Contact
import app.core.ServerClock
import app.core2.AppState
import app.history2.HistoryQueue
import app.history2.MessageHistory
import app.history2.SyncLock
import app.message.OutgoingMessage
import app.ui.AppGlobals
import app.util2.StringUtils
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInServices

class TextMessageSender(private val controller: MessagingContext) {

    /**
     * Any change other than NoChange refreshes the contact list; only ChangedPendingAndNewPending
     * also reports a pending change.
     */
    private fun notifyContactChanged(entry: ChatEntry) {
        val changeState = entry.changeState
        if (changeState !== Contact.ChangeState.NoChange) {
            controller.refreshContacts()
        }
        if (changeState === Contact.ChangeState.ChangedPendingAndNewPending) {
            controller.onPendingChanged()
        }
    }

    @WorkerThread
    private fun sendTextMessage(
        user: ChatUser,
        info: SyncLock?,
        text: String?,
        callback: TaskCallback?,
        date: Long,
        queueId: String?,
        resend: Boolean
    ) {
        var queueId = queueId
        var text = text
        var date = date
        val history = controller.conversation
        val sessionId = controller.userId
        // A stored SyncLock overrides the id, text and time arguments, which is what lets resend
        // pass nulls and zero.
        queueId = if (info != null) info.id else queueId
        text = if (info != null) info.text else text
        date = if (info != null) info.getTime() else date
        controller.addAlert(queueId, "sending", resend, false)
        // Without a tracked history entry the callback is reported once sending finishes
        val queued = history == null || info == null
        if (user.supportsLocation()) {
            val task = controller.createUserMessage(user, text, queueId, date, resend)
            // history and sessionId are captured before dispatch so onTextSent can tell whether
            // the conversation or user changed while the task ran; queued becomes its isResending
            // flag.
            task.execute(controller.commandQueue) {
                onTextSent(info, history, this, sessionId, user, queueId, task, resend, queued, callback)
            }
        } else {
            // A user without location support gets no dispatch; a first attempt without a history
            // entry gets status 1 in the store, while a resend skips the alert and status write
            // but flushes the pending queue.
            if (!resend) {
                controller.addAlert(queueId, "failed to send (no locations)", false, true)
                if (info == null) {
                    controller.historyStore.markStatus(
                        user,
                        queueId,
                        1,
                        ServerClock.getDeviceTime()
                    )
                }
            }
            // The tracked entry leaves flight and is handed back to the user through setItem.
            if (info != null) {
                info.setInFlight(false)
            }
            if (history != null && info != null) {
                user.setItem(info)
            }
            if (resend) {
                controller.flushPending()
            }
        }
        // With a tracked entry the callback completes right after dispatch or the no-location
        // path, without waiting for the send result.
        if (!queued && callback != null) {
            callback.onComplete()
        }
    }

    @WorkerThread
    fun sendToContact(channel: Channel2?, text: String?, callback: TaskCallback?) {
        // Reports onResult(false) when the lookup yields no Channel2, or when a registered session
        // targets a channel that disallows text.
        val resolved = controller.settings2.lookup(channel)
        val target = resolved as? Channel2
        if (target == null) {
            callback?.onResult(false)
            return
        }
        if (controller.isRegistered && !target.isAllowTextMessages) {
            callback?.onResult(false)
            return
        }
        val trimmed = StringUtils.collapseWhitespace(text)
        notifyContactChanged(target)
        val now: Long = ServerClock.getDeviceTime()
        val history = controller.conversation
        for (event in WrappedEvent.createTextSentEvents(target, trimmed)) {
            AppServices.getLogger().logEvent(event)
        }
        val info = history?.addCallMessage(trimmed, target, now, false, null, 0)
        // Without a conversation there is no entry, so the store is keyed by HistoryQueue.appId
        // instead of an entry id.
        val queueId = if (info != null) info.id else HistoryQueue.appId
        controller.eventBus.onPresenceChanged(OutgoingMessage(target, info))
        controller.historyStore.updateStatus(target, now, trimmed, queueId, 1)
        // Only an online session with a channel at status 2 sends; otherwise the entry gets status
        // 1 and the store marks the message failed.
        if (controller.isOnline && target.status == 2) {
            val send = controller.createChannelMessage(target, trimmed, queueId, now)
            send.start(null) {
                // The caller's original channel goes in as state, while the resolved target is
                // used for the history entry and markFailed.
                onSendResult(send, this, history, info, now, target, queueId, callback, channel)
            }
        } else {
            controller.addAlert(null, "can't send while not online", false, true)
            if (history != null && info != null) {
                history.updateItemStatus(info, 1, now)
            }
            controller.historyStore.markFailed(target, queueId)
        }
    }

    @WorkerThread
    fun sendToUser(user: ChatUser?, text: String?, callback: TaskCallback?) {
        val trimmed = StringUtils.collapseWhitespace(text)
        // Returns without calling the callback when the lookup does not yield a ChatUser.
        val resolved = controller.settings2.lookup(user)
        val contact = resolved as? ChatUser
        if (contact == null) {
            return
        }
        notifyContactChanged(contact)
        val isOnline = controller.isOnline
        val now: Long = ServerClock.getDeviceTime()
        val history = controller.conversation
        for (event in WrappedEvent.createTextSentEvents(contact, trimmed)) {
            AppServices.getLogger().logEvent(event)
        }
        // The entry records the current online flag, and the store is updated only when an entry
        // exists or the session is online.
        val info = history?.addCallMessage(trimmed, contact, now, isOnline, null, 1)
        val queueId = if (info != null) info.id else HistoryQueue.appId
        controller.eventBus.onPresenceChanged(OutgoingMessage(contact, info))
        if (info != null || isOnline) {
            controller.historyStore.updateStatus(contact, now, trimmed, queueId, 1)
        }
        if (isOnline) {
            info?.setInFlight(true)
            val active = contact.isActiveNow
            // An active user always returns here; if it isn't expanded, nothing is sent, the
            // entry leaves flight and the callback gets onResult(false).
            if (active) {
                if (contact.isExpanded) {
                    sendTextMessage(contact, info, trimmed, callback, now, queueId, false)
                } else {
                    info?.setInFlight(false)
                    callback?.onResult(false)
                }
                return
            }
            // An inactive user falls through to the failure tail below: status 1 in the store when
            // untracked, then onResult(false).
            AppState.getConfig()
            AppGlobals.logSink.info("Can't send user text message ($contact is not a valid user)")
        } else {
            // Offline with a tracked entry, resendMessage requeues it and the callback completes;
            // an untracked message falls through to the failure tail.
            controller.addAlert(queueId, "can't send while not online", false, true)
            if (controller.historyStore.findMessage(contact, queueId) != null) {
                controller.historyStore.setFavorite(contact, queueId, false)
            }
            if (info != null) {
                history?.resendMessage(info, false, false)
                callback?.onComplete()
                return
            }
        }
        if (info == null) {
            val statusTime: Long = ServerClock.getDeviceTime()
            controller.historyStore.markStatus(contact, queueId, 1, statusTime)
        }
        if (callback != null) {
            callback.onResult(false)
        }
    }

    @WorkerThread
    fun resend(user: ChatUser?, info: SyncLock?) {
        // Text, time and id are taken from info inside sendTextMessage; a null user throws before
        // anything is sent.
        sendTextMessage(user!!, info, null, null, 0L, null, true)
    }

    companion object {
        @JvmStatic
        fun onTextSent(
            info: SyncLock?,
            history: MessageHistory?,
            sender: TextMessageSender,
            sessionId: String?,
            user: ChatUser,
            queueId: String?,
            task: SendTextTask,
            resend: Boolean,
            isResending: Boolean,
            callback: TaskCallback?
        ) {
            info?.setInFlight(false)
            var failed = true
            if (history === sender.controller.conversation && sessionId == sender.controller.userId) {
                if (info != null) {
                    info.bindRecipient(user, info.recipientId)
                }
                val contact = sender.controller.settings2.lookup(user)
                if (contact != null && contact.isActiveNow) {
                    val message = sender.controller.historyStore.findMessage(contact, queueId)
                    var directed = false
                    // On success the status becomes 2 for an expanded contact and 3 otherwise, in
                    // both stores, skipping entries already at 3 or 4.
                    if (task.isSent) {
                        val now: Long = ServerClock.getDeviceTime()
                        sender.controller.addAlert(queueId, "sent", resend, false)
                        if (message != null && message.status != 3 && message.status != 4) {
                            val status = if (contact.isExpanded) 2 else 3
                            sender.controller.historyStore
                                .markStatus(contact, queueId, status, now)
                        }
                        if (history != null && info != null && info.status != 3 && info.status != 4) {
                            history.updateItemStatus(
                                info,
                                if (contact.isExpanded) 2 else 3,
                                now
                            )
                        }
                        failed = false
                    } else {
                        sender.controller.addAlert(queueId, "failed to send", resend, true)
                        // Errors match by exact string: "authorise" is terminal and marks the
                        // message failed, "inbox full" reloads the contact and skips requeueing,
                        // and any other error requeues the entry and sets the stored favorite flag
                        // to the online state.
                        val error = task.error
                        val hasError = error != null
                        val fullyFailed = hasError && error == "authorise"
                        val inboxFull = hasError && error == "inbox full"
                        if (inboxFull) {
                            contact.onLoaded()
                        }
                        if (message != null && message.status != 3 && message.status != 4) {
                            // directed holds only when the error is not terminal, the session is
                            // online and the store message has readCount 0 or the entry has
                            // attemptCount 0.
                            directed =
                                (!fullyFailed && sender.controller.isOnline && message.readCount == 0)
                            if (!fullyFailed) {
                                if (!inboxFull) {
                                    sender.controller.historyStore.setFavorite(
                                        contact,
                                        queueId,
                                        sender.controller.isOnline
                                    )
                                }
                            } else {
                                sender.controller.historyStore.markFailed(contact, queueId)
                            }
                        }
                        if (history != null && info != null && info.status != 3 && info.status != 4) {
                            // For example, "inbox full" while online on an entry with attemptCount
                            // 0 sets directed, skips resendMessage, hands the entry back through
                            // setItem and leaves failed false, so a queued caller gets onComplete.
                            directed =
                                (directed or (!fullyFailed && sender.controller.isOnline && info.attemptCount == 0))
                            if (!fullyFailed) {
                                if (!inboxFull) {
                                    history.resendMessage(
                                        info,
                                        sender.controller.isOnline,
                                        true
                                    )
                                }
                                if (sender.controller.isOnline
                                    && (inboxFull || contact.isEmptyContact)
                                ) {
                                    contact.setItem(info)
                                }
                                failed = false
                            } else {
                                history.updateItemStatus(info, 1, ServerClock.getDeviceTime())
                            }
                        }
                        if (fullyFailed) {
                            // A terminal error replaces the controller's contact with the user
                            // found by name.
                            sender.controller.setContact(
                                sender.controller.settings2.findUser(user.getName())
                            )
                        }
                    }
                    if (directed || !task.isSent) {
                        sender.controller.updateLastSeen(user.getName())
                    }
                } else {
                    // A missing or inactive contact gets status 1 in both stores, the store row
                    // being looked up by the user's id.
                    sender.controller.addAlert(queueId, "failed (contact not found)", resend, true)
                    val now: Long = ServerClock.getDeviceTime()
                    sender.controller.historyStore.markStatus(
                        sender.controller.historyStore
                            .findContact(user.getId()),
                        queueId,
                        1,
                        now
                    )
                    if (history != null && info != null) {
                        history.updateItemStatus(info, 1, now)
                    }
                }
                if (resend) {
                    sender.controller.flushPending()
                }
            }
            // Only callers that got no immediate callback in sendTextMessage are answered here.
            if (isResending) {
                if (failed) {
                    if (info == null) {
                        sender.controller.historyStore.markStatus(
                            user,
                            queueId,
                            1,
                            ServerClock.getDeviceTime()
                        )
                    }
                    callback?.onResult(false)
                } else {
                    callback?.onComplete()
                }
            }
        }

        @JvmStatic
        fun onSendResult(
            task: TextMessageRequest,
            sender: TextMessageSender,
            history: MessageHistory?,
            info: SyncLock?,
            now: Long,
            channel: Channel2,
            queueId: String?,
            callback: TaskCallback?,
            state: Channel2?
        ) {
            if (!task.isSent) {
                sender.controller.addAlert(
                    null,
                    "failed to send",
                    false,
                    true
                )
                if (history != null && info != null) {
                    history.updateItemStatus(info, 1, now)
                }
                sender.controller.historyStore.markFailed(channel, queueId)
                if (callback != null) {
                    callback.onResult(task.error == "rate limit exceeded")
                }
            } else {
                if (history != null && info != null) {
                    info.bindRecipient(channel, task.rid)
                    history.updateMessageStatus(
                        info,
                        3,
                        now,
                        task.vid,
                        task.recipients
                    )
                }
                // The store status is written against state, the caller's unresolved channel,
                // rather than the resolved channel used above.
                sender.controller.historyStore.markStatus(
                    state,
                    queueId,
                    3,
                    now
                )
                if (callback != null) {
                    callback.onComplete()
                }
            }
        }
    }
}
