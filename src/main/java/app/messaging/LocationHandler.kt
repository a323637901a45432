/*
 * Processes an incoming location message whose location is a ChatEntry. It logs analytics events
 * and alerts the channel controller for emergency messages. It then either updates a matching
 * stored entry or saves and enqueues a new one. Finally it reports delivery status, schedules
 * autoplay and notifies the session. process returns true when it consumed the message and false
 * when the location is not a ChatEntry.
 */
package app.messaging

import analytics.WrappedEvent
import app.contacts.model.ChannelUser
import app.channel.ChatEntry
import app.controls.ChannelController
import app.history2.HistoryQueue
import app.history2.SavedPlace
import app.message.BaseMessage
import app.message.LocationMessage
import app.message.MessageWrapper
import app.ui.AppGlobals
import app.core2.ImageUtils.isEmpty
import app.util2.BooleanHolder

class LocationHandler(appContext: MessagingContext?,
                      private val emergency: ChannelController)
    : MessageHandler<BaseMessage>(appContext) {

    /**
     * Expects a LocationMessage; any other BaseMessage makes this cast throw.
     */
    override fun process(message: BaseMessage, appContext: MessagingContext): Boolean {
        message as LocationMessage
        AppGlobals.logSink.debug(
                "Incoming location from ${message.location}")
        val conversation = appContext.conversation
        val sender = message.group as ChannelUser?
        val contact = message.location
        if (contact is ChatEntry) {
            val statusEvents = WrappedEvent.createLocationReceivedEvents(contact, message.date,
                    message.background, message.isOwn)
            for (event in statusEvents) {
                appContext.preferences.logEvent(event)
            }
            val emergencyMessage = !isEmpty(message.emergencyId)
            // Fires only when both an emergency id and a sender exist; an emergency message
            // without a sender still continues below.
            if (emergencyMessage && sender != null) {
                emergency.onChannelEvent(contact, sender, message.emergencyId ?: "", message.date)
            }

            var placeItem: SavedPlace?
            val placeUid: String
            if (conversation != null) {
                // A stored entry with the same contact name and serverId counts as a duplicate. It
                // is overwritten only when the incoming date is later, and in either case
                // processing stops here.
                val existingItem = conversation.findUserMessage(
                        contact.name, message.serverId, true)
                if (existingItem != null) {
                    if (message.date > existingItem.timeSentMs) {
                        AppGlobals.logSink.debug("Updating existing " +
                                "location history and recents from ${message.location}")
                        conversation.updateLocation(existingItem, message.latitude,
                                message.longitude, message.reverseGeocodedLocation, message.accuracy, message.emergencyId)
                        appContext.historyStore.saveLocationMessage(
                                contact, sender, message.date, message.latitude,
                                message.longitude, message.reverseGeocodedLocation, message.accuracy, message.emergencyId,
                                existingItem.id)
                    }
                    return true
                }
                placeItem = SavedPlace(message)
                // Falls back to HistoryQueue.appId when the new SavedPlace has no id; the same id
                // is used when there is no conversation.
                placeUid = placeItem.id ?: HistoryQueue.appId
                conversation.removeChat(placeItem)
            } else {
                placeItem = null
                placeUid = HistoryQueue.appId
            }

            appContext.historyStore.saveLocationMessage(contact, sender, message.date, message.latitude,
                    message.longitude, message.reverseGeocodedLocation, message.accuracy, message.emergencyId, placeUid)
            val pendingChanged = BooleanHolder()
            // The last argument is true unless the contact is the database's current contact while
            // the app is paused; a true return triggers a contacts refresh.
            if (contact.enqueueItem(placeItem, pendingChanged,
                            !contact.sameAs(appContext.database.contact)
                            || !appContext.isPaused)) {
                appContext.refreshContacts()
            }
            // enqueueItem reports pending changes through the holder, not through its return
            // value.
            if (pendingChanged.flag) appContext.onPendingChanged()
            val statusText = message.serverId
            // Status is handled only for user contacts with a non-empty serverId; when offline,
            // setRead is called with false and, if a conversation exists, the item is marked
            // failed.
            if (!isEmpty(statusText) && contact.kind == ChatEntry.KIND_USER) {
                if (appContext.isOnline) {
                    appContext.sendWithStatus(contact, placeItem,
                            512, statusText, placeUid, false)
                } else {
                    appContext.historyStore.setRead(contact, placeUid, false)
                    conversation?.setMessageFailed(placeItem, false)
                }
            }

            // Emergency messages skip both autoplay scheduling and the session update.
            if (!emergencyMessage) {
                if (appContext.isAutoPlayEnabled() && !contact.isBlockedByMe) {
                    appContext.networkState?.scheduleItem(contact, sender, message.reverseGeocodedLocation)
                }
                appContext.session.onContactUpdated(MessageWrapper(
                        message, placeUid, 120))
            }
            return true
        }
        // Locations that are not a ChatEntry are left unhandled for other handlers.
        return false
    }
}
