/*
 * Supplies an alert rule for chat messages tied to calls: getState classifies each message from
 * its call's recorded messages, and findSettings takes its result from that state.
 */
package app.calls

import app.message.ChatMessage
import app.ui.AlertSettings
import app.ui.AlertState
import app.ui.SettingsLookup

internal class CallItemProcessor() : SettingsLookup<ChatMessage> {

  override val count: Int
    get() = 10

  override fun findSettings(item: ChatMessage): AlertSettings? {
    return getState(item).settings
  }

  /**
   * Idle when the message has a call id and its channel has no queue, an empty queue, no call of
   * that id with messages, or that call's only message is this one. For example, call 3 holding
   * only message 7 gives Idle for message 7, while holding 7 and 8 gives Dismissed.
   */
  override fun getState(item: ChatMessage): AlertState {
    var res = false
    if (item.callId != -1L) {
      val channel = item.contact as? CallChannel
      val queue = channel?.callStore
      if (channel != null && (queue == null || queue.isEmpty() || run {
          val call = queue.findFirst { it.id == item.callId && it.messages.isNotEmpty() }
          call == null ||
            call.messages.size == 1 && call.messages[0].id == item.id
        })) {
        res = true
      }
    }

    return when {
      res ->
        AlertState.Idle

      (item.contact as? CallChannel)?.callStore != null ->
        AlertState.Dismissed

      else ->
        AlertState.Active(null)
    }
  }
}
