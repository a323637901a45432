/*
 * Decides whether a chat message notifies or is muted, based on the current user's answered calls
 * across all call channels.
 */
package app.calls

import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.message.BaseMessage
import app.message.ChatMessage
import app.restriction.MessageFilter

internal class MutedCallFilter(
  private val channelsProvider: () -> ContactList?,
  private val userIdProvider: () -> String) : MessageFilter {

  override fun evaluate(message: BaseMessage): MessageFilter.NotificationPolicy {
    val allowed = MessageFilter.NotificationPolicy.ALLOWED
    if (message !is ChatMessage) {
      return allowed
    }
    val myUserId = userIdProvider.invoke()
    // A message from an answered call in which the current user is the dispatcher or the user,
    // compared ignoring case, is always allowed.
    val messageCall = (message.contact as? CallChannel)?.callStore?.findFirst { call ->
      call.id == message.callId &&
        (Contact.StringComparison.equalsIgnoreCase(call.dispatcher, myUserId) ||
          Contact.StringComparison.equalsIgnoreCase(call.user, myUserId)) &&
        call.status == CallStatus.ANSWERED
    }
    if (messageCall != null) {
      return allowed
    }
    val allChannels = channelsProvider.invoke()
    // Otherwise, any channel holding an answered call dispatched by the current user mutes the
    // message. With no contact list or no such call, the message stays allowed.
    val allDispatchers = allChannels?.filterContacts(".*", false)

    if (allDispatchers != null) {
      for (contact in allDispatchers) {
        val channel = contact as? CallChannel
        if (channel != null) {
          val queue = channel.callStore
          if (queue == null) {
            // no queue, go to next contact
            continue
          } else if (!queue.isEmpty() && queue.any { call ->
              Contact.StringComparison.equalsIgnoreCase(call.dispatcher, myUserId) &&
                call.status == CallStatus.ANSWERED
            }) {
              return MessageFilter.NotificationPolicy.MUTED
            } 
        }
      }
    }
    return allowed
  }
}
