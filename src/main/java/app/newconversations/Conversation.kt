/*
 * Holds one conversation's messages, contact icon and display name, plus an analytics event that
 * records how the conversation's notification was handled. The event starts with replay 0 and the
 * respond name for 1, and later calls overwrite those properties.
 */
package app.newconversations

import app.analytics.core.DefaultAnalyticsEvent
import app.core.ServerClock
import app.icons.FileNode
import app.ui.NamedItem
import app.util.StringHelper

class Conversation(
  private val id: String,
  val messages: MutableList<WrappedMessage>,
  var contact: FileNode?,
  val displayName: NamedItem,
) {
  val createdTime: Long
  private var method = 0
  val extras: DefaultAnalyticsEvent

  init {
    createdTime = ServerClock.getDeviceTime()
    extras = DefaultAnalyticsEvent("new_convo_dismissed")
    extras.addProperty("replay", 0)
    extras.addProperty("system_notif_respond", StringHelper.getRespondName(1))
  }

  fun addMessage(message: WrappedMessage) {
    // Duplicates are judged by WrappedMessage equality (id, sequence and timestamp), so a repeated
    // message is ignored.
    if (messages.contains(message)) return

    messages.add(message)
  }

  fun getConversationId(): String {
    return id
  }

  fun setMethod(value: Int) {
    method = value
    // A method of 0 sets the property to null instead of naming an event.
    extras.addProperty("method", if (value != 0) StringHelper.getEventName(value) else null)
  }

  fun getMethod(): Int {
    return method
  }
}
