/*
 * Sends the user's location to a channel or a contact on a background thread, and records each
 * step in the history log, the current conversation and the message store. sendMessageAsync
 * handles channels and sendLocationAsync handles contacts. Each first checks that the displayed
 * session has not changed since the call, adds a location event when a conversation exists and
 * saves the location. It then runs a SendLocationTask whose completion Runnable updates statuses.
 * The contact path goes through dispatchSend, which resendHistoryItem also uses for retries. All
 * state is read from the shared MessagingContext, and each call answers its ResultListener at most
 * once.
 */
package app.messaging

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import app.channel.Channel2
import app.channel.ChatEntry
import app.chat.LogWriter
import app.ui.AppGlobals
import app.chat.ResultListener
import app.chat.SendLocationTask
import app.contacts.model.Contact
import app.core.ServerClock
import app.core2.AppState
import app.core2.ImageUtils
import app.history2.HistoryQueue
import app.history2.SavedPlace
import app.message.OutgoingMessage

class DelayedFinish(private val context: MessagingContext) {

    /**
     * A null contact is a no-op. Any change triggers refreshContacts, and only the
     * ChangedPendingAndNewPending state additionally calls onPendingChanged, after the refresh.
     */
    private fun updateContactState(entry: Contact?) {
        if (entry == null) return
        val changeState = entry.changeState
        if (changeState != Contact.ChangeState.NoChange) {
            context.refreshContacts()
        }
        if (changeState == Contact.ChangeState.ChangedPendingAndNewPending) {
            context.onPendingChanged()
        }
    }

    /**
     * Runs one contact send and its bookkeeping. When historyItem is present, its id, send time
     * and location name replace idAppId, timestamp and placeName; resendHistoryItem relies on this
     * by passing 0L and null.
     */
    @WorkerThread
    private fun dispatchSend(
        entry: Contact,
        latitude: Double,
        longitude: Double,
        placeName: String?,
        accuracy: Double,
        historyItem: SavedPlace?,
        timestamp: Long,
        idAppId: String?,
        isRetry: Boolean,
        listener: ResultListener?
    ) {
        // The conversation and display name are captured now so the completion Runnable can tell
        // whether the session changed while the task was running.
        val capturedChatSession = context.conversation
        val capturedLocSession = context.displayName
        val localHistoryId: String? = if (historyItem != null) historyItem.id else idAppId
        val localTimestamp: Long = if (historyItem != null) historyItem.timeSentMs else timestamp
        val effectivePlaceName: String? = if (historyItem != null) historyItem.location else placeName
        context.addHistoryEntry(localHistoryId, "sending", isRetry, false)
        // Without a tracked history item the listener is answered from the send callback
        var listenerUsed = 0
        if (capturedChatSession == null || historyItem == null) {
            listenerUsed = 1
        }
        // A contact that cannot send locations never starts a task, and the else branch below
        // settles the item and the listener synchronously.
        if (entry.canSendLocation()) {
            val task: SendLocationTask = context.createSendLocation(
                entry, localHistoryId, latitude, longitude, effectivePlaceName, accuracy, localTimestamp, null as String?, isRetry)
            task.execute(null, Runnable {
                var isSuccess = 0
                if (historyItem != null) {
                    historyItem.setPending(false)
                }
                // The conversation is compared by identity and the name by equality. If either
                // changed, all status updates and the retry flush are skipped, but the listener is
                // still answered further down.
                if (capturedChatSession === context.conversation && capturedLocSession == context.displayName) {
                    if (historyItem != null) {
                        historyItem.setTimestamp(entry, task.getRid())
                    }
                    val currentContact = context.settings2.find(entry)
                    // A contact that has vanished from settings2 or is no longer active counts as
                    // a failure: the store entry and the item both get status 1.
                    if (currentContact == null || !currentContact.isActiveNow()) {
                        context.addHistoryEntry(localHistoryId, "failed (contact not found)", isRetry, true)
                        val nowMs = ServerClock.getDeviceTime()
                        context.historyStore.markStatus(
                            context.historyStore.findContact(entry.getId()),
                            localHistoryId, 1, nowMs)
                        if (capturedChatSession != null && historyItem != null) {
                            capturedChatSession.updateItemStatus(historyItem, 1, nowMs)
                        }
                        isSuccess = 0
                    } else {
                        val existingMsg = context.historyStore.findMessage(currentContact, localHistoryId)
                        var shouldRefreshList = 0
                        if (task.isSent()) {
                            val nowMs = ServerClock.getDeviceTime()
                            context.addHistoryEntry(localHistoryId, "sent", isRetry, false)
                            var shouldSetReceivedOnly = 0
                            // The store status is rewritten only when a stored message exists
                            // whose status is neither 3 nor 4. The item is guarded the same way
                            // below.
                            if (existingMsg == null || existingMsg.getStatus() == 3 || existingMsg.getStatus() == 4) {
                                shouldSetReceivedOnly = 1
                            }
                            if (shouldSetReceivedOnly == 0) {
                                // The status becomes 2 when
                                // currentContact.setMesh(context.isOnline) returns true, and 3
                                // otherwise.
                                var isMeshActive = 3
                                if (currentContact.setMesh(context.isOnline)) {
                                    isMeshActive = 2
                                }
                                context.historyStore.markStatus(currentContact, localHistoryId, isMeshActive, nowMs)
                            }
                            if (capturedChatSession != null && historyItem != null &&
                                historyItem.status != 3 && historyItem.status != 4) {
                                var meshStatus = 3
                                if (currentContact.setMesh(context.isOnline)) {
                                    meshStatus = 2
                                }
                                capturedChatSession.updateItemStatus(historyItem, meshStatus, nowMs)
                            }
                            isSuccess = 1
                            shouldRefreshList = 0
                        } else {
                            context.addHistoryEntry(localHistoryId, "failed to send", isRetry, true)
                            // A missing error is treated as an empty string, so it matches neither
                            // "authorise" nor "inbox full" and follows the generic failure path.
                            val taskError = task.getError() ?: ""
                            val requiresAuth = taskError == "authorise"
                            val isInboxFull = taskError == "inbox full"
                            if (isInboxFull) {
                                currentContact.refresh()
                            }
                            if (existingMsg == null || existingMsg.getStatus() == 3 || existingMsg.getStatus() == 4) {
                                shouldRefreshList = 0
                            } else {
                                // For example, with no auth error, isReady true and a read count
                                // of 0, shouldRefreshList becomes 1. An auth error marks the
                                // stored message failed, and an inbox-full error leaves the store
                                // untouched.
                                shouldRefreshList = if (requiresAuth || !context.isReady || existingMsg.getReadCount() != 0) 0 else 1
                                if (requiresAuth) {
                                    context.historyStore.markFailed(currentContact, localHistoryId)
                                } else if (!isInboxFull) {
                                    context.historyStore.setFavorite(currentContact, localHistoryId, context.isReady)
                                }
                            }
                            // An item that already has status 3 or 4, or a missing conversation or
                            // item, leaves the item alone and counts as a failure.
                            if (capturedChatSession == null || historyItem == null ||
                                (historyItem.status == 3 || historyItem.status == 4)) {
                                isSuccess = 0
                            } else {
                                if (!requiresAuth && context.isReady && historyItem.voteRecipients == 0) {
                                    shouldRefreshList = 1
                                }
                                if (requiresAuth) {
                                    capturedChatSession.markMessageSent(historyItem)
                                    isSuccess = 0
                                } else {
                                    // On an inbox-full error the message is not resent. While
                                    // ready, the item is handed back to the contact through
                                    // setItem, as it also is for an empty contact.
                                    if (!isInboxFull) {
                                        capturedChatSession.resendMessage(historyItem, context.isReady, true)
                                    }
                                    if (context.isReady) {
                                        if (isInboxFull) {
                                            currentContact.setItem(historyItem)
                                        } else if (currentContact.isEmptyContact) {
                                            currentContact.setItem(historyItem)
                                        }
                                    }
                                    isSuccess = 1
                                }
                            }
                            // An auth error looks up the user by the entry's name and passes the
                            // result, possibly null, to setContact.
                            if (requiresAuth) {
                                val logEntry = context.settings2.findUser(entry.getName())
                                context.setContact(logEntry)
                            }
                        }
                        // shouldRefreshList stays 0 on the sent path, so this runs whenever the
                        // send failed.
                        if (shouldRefreshList != 0 || !task.isSent()) {
                            context.updateLastSeen(entry.getName())
                        }
                    }
                    // Pending work is flushed only for retries, and only when the session was
                    // unchanged.
                    if (isRetry) {
                        context.flushPending()
                    }
                }
                if (listenerUsed != 0) {
                    if (isSuccess != 0) {
                        listener?.onConfirm()
                    } else {
                        // Without a history item, a failure is recorded in the store against the
                        // original entry with status 1 before onCancel.
                        if (historyItem == null) {
                            context.historyStore.markStatus(entry, localHistoryId, 1, ServerClock.getDeviceTime())
                        }
                        listener?.onCancel()
                    }
                }
            })
        } else {
            // Only a first attempt logs "no locations" and marks the store; a retry just clears
            // pending and flushes.
            if (!isRetry) {
                context.addHistoryEntry(localHistoryId, "failed to send (no locations)", false, true)
                if (historyItem == null) {
                    context.historyStore.markStatus(entry, localHistoryId, 1, ServerClock.getDeviceTime())
                }
            }
            if (historyItem != null) {
                historyItem.setPending(false)
            }
            // When both a conversation and an item exist, the item is handed back to the contact
            // through setItem.
            if (capturedChatSession != null && historyItem != null) {
                entry.setItem(historyItem)
            }
            if (isRetry) {
                context.flushPending()
            }
            if (listenerUsed != 0) {
                listener?.onCancel()
            }
        }
        // When listenerUsed is set, the listener is answered by the send callback or the branch above.
        if (listenerUsed != 0) {
            // Returning here keeps the listener from being answered a second time.
            return
        }
        // With both a conversation and a history item present, the listener is confirmed as soon
        // as the task is started or the no-location branch finishes, before the send result is
        // known.
        listener?.onConfirm()
    }

    /**
     * Sends a location to a channel. The ResultListener receives onCancel for a stale session, an
     * unknown or non-Channel2 entry, a failed precondition or a failed send, and onConfirm only
     * after the task reports it was sent.
     */
    @AnyThread
    fun sendMessageAsync(
        channel: Channel2?,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        idAppId: String?,
        listener: ResultListener?
    ) {
        val capturedSession = context.displayName
        context.runOnBackground(Runnable {
            // If the display name changed between the call and the background run, the send is
            // dropped.
            if (capturedSession != context.displayName) {
                listener?.onCancel()
                return@Runnable
            }
            val entry = context.settings2.find(channel)
            val channel2 = if (entry is Channel2) entry else null
            if (channel2 == null) {
                listener?.onCancel()
            } else if (!channel2.setMesh(context.isOnline) && (!context.isOnline || ImageUtils.isEmpty(idAppId))) {
                listener?.onCancel()
            } else {
                updateContactState(channel2)
                val nowMs = ServerClock.getDeviceTime()
                val currentHistory = context.conversation
                val historyItem = if (currentHistory != null)
                    currentHistory.addLocationEvent(nowMs, false, channel, latitude, longitude, reverseGeocodedLocation, accuracy, idAppId)
                else
                    null
                // Without a conversation there is no item id, so HistoryQueue.appId keys the
                // stored location and its later status updates.
                val localHistoryIdApp: String? = if (historyItem != null) historyItem.id else HistoryQueue.appId
                context.eventBus.onPresenceChanged(OutgoingMessage(channel2, historyItem))
                context.historyStore.saveLocation(channel, nowMs, latitude, longitude, reverseGeocodedLocation, accuracy, idAppId, localHistoryIdApp)
                // Sending needs isReady and a channel status of 2. Otherwise the item gets status
                // 1 and the stored entry is marked failed.
                if (!context.isReady || channel2.status != 2) {
                    context.addHistoryEntry(null, "can't send while not online", false, true)
                    if (currentHistory != null && historyItem != null) {
                        currentHistory.updateItemStatus(historyItem, 1, nowMs)
                    }
                    context.historyStore.markFailed(channel2, localHistoryIdApp)
                    listener?.onCancel()
                } else {
                    val task: SendLocationTask = context.createSendLocation(
                        channel, localHistoryIdApp, latitude, longitude, reverseGeocodedLocation, accuracy, nowMs, idAppId, false)
                    // Unlike dispatchSend, this completion Runnable does not recheck the session
                    // before updating statuses.
                    task.execute(null, Runnable {
                        if (!task.isSent()) {
                            context.addHistoryEntry(null, "failed to send", false, true)
                            if (currentHistory !== null && historyItem != null) {
                                currentHistory.updateItemStatus(historyItem, 1, nowMs)
                            }
                            context.historyStore.markFailed(channel2, localHistoryIdApp)
                            listener?.onCancel()
                        } else {
                            // On success the item takes the task's rid and recipients with status
                            // 3, and the store entry is set to status 3.
                            if (currentHistory !== null && historyItem != null) {
                                historyItem.setTimestamp(channel2, task.getRid())
                                currentHistory.updateMessageStatus(historyItem, 3, nowMs, null as String?, task.getRecipients())
                            }
                            context.historyStore.markStatus(channel, localHistoryIdApp, 3, nowMs)
                            listener?.onConfirm()
                        }
                    })
                }
            }
        })
    }

    /**
     * Sends a location to a contact. When the contact path succeeds, dispatchSend takes over
     * answering the listener; every other path answers it at the end of this Runnable.
     */
    @AnyThread
    fun sendLocationAsync(
        contactEntry: Contact?,
        latitude: Double,
        longitude: Double,
        reverseGeocodedLocation: String?,
        accuracy: Double,
        listener: ResultListener?
    ) {
        val capturedSession = context.displayName
        context.runOnBackground(Runnable {
            if (capturedSession != context.displayName) {
                listener?.onCancel()
                return@Runnable
            }
            var failed = false
            updateContactState(contactEntry)
            val session = context.conversation
            val isReadyState = context.isReady
            val nowMs = ServerClock.getDeviceTime()
            // The item records the isReady value captured above, and isReadyState is read once so
            // every later check sees the same value.
            val historyItem = if (session != null)
                session.addLocationEvent(nowMs, isReadyState, contactEntry, latitude, longitude, reverseGeocodedLocation, accuracy, null as String?)
            else
                null
            val digestKey: String? = if (historyItem != null) historyItem.id else HistoryQueue.appId
            if (contactEntry != null) {
                context.eventBus.onPresenceChanged(OutgoingMessage(contactEntry, historyItem))
            }
            // The location is saved only if there is an item to key it or the context is ready.
            // Otherwise digestKey falls back to HistoryQueue.appId.
            if (historyItem != null || isReadyState) {
                context.historyStore.saveLocation(contactEntry, nowMs, latitude, longitude, reverseGeocodedLocation, accuracy, null as String?, digestKey)
            }
            if (isReadyState) {
                if (historyItem != null) {
                    historyItem.setPending(true)
                }
                // A null or inactive contact is only logged through LogWriter before failing, with
                // "<null>" standing in for the missing name.
                if (contactEntry == null || !contactEntry.isActiveNow()) {
                    LogWriter.logConcatenated(
                        "Can't send location (",
                        if (contactEntry == null) "<null>" else contactEntry.getName(),
                        " is not a valid user)",
                        AppGlobals.logSink
                    )
                    failed = true
                } else {
                    // dispatchSend answers the listener itself, so the Runnable returns without
                    // reaching the final onConfirm or onCancel.
                    if (contactEntry.setMesh(context.isOnline)) {
                        dispatchSend(contactEntry, latitude, longitude, reverseGeocodedLocation, accuracy, historyItem, nowMs, digestKey, false, listener)
                        return@Runnable
                    }
                    if (historyItem != null) {
                        historyItem.setPending(false)
                    }
                    failed = true
                }
            } else {
                context.addHistoryEntry(digestKey, "can't send while not online", false, true)
                // While not ready, an existing stored message is updated through setFavorite with
                // false.
                val msg = context.historyStore.findMessage(contactEntry, digestKey)
                if (msg != null) {
                    context.historyStore.setFavorite(contactEntry, digestKey, false)
                }
                if (historyItem != null) {
                    // historyItem is non-null only when session was non-null, so the !! cannot
                    // throw. The resend queues the item with both flags false, and the call then
                    // counts as confirmed.
                    session!!.resendMessage(historyItem, false, false)
                } else {
                    failed = true
                }
            }
            // For example, a not-ready call with no conversation has no item, so the store entry
            // keyed by HistoryQueue.appId gets status 1 and the listener is cancelled.
            if (failed) {
                if (historyItem == null) {
                    context.historyStore.markStatus(contactEntry, digestKey, 1, ServerClock.getDeviceTime())
                }
                listener?.onCancel()
            } else {
                listener?.onConfirm()
            }
        })
    }

    /**
     * Retries a saved item through dispatchSend using the item's own coordinates and accuracy. The
     * 0L and null arguments are replaced by the item's values, isRetry is true, and there is no
     * listener to answer.
     */
    @WorkerThread
    fun resendHistoryItem(entry: ChatEntry, historyItem: SavedPlace) {
        dispatchSend(
            entry,
            historyItem.latitude,
            historyItem.longitude,
            historyItem.location,
            historyItem.accuracy,
            historyItem,
            0L,
            null,
            true,
            null
        )
    }
}
