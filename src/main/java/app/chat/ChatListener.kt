package app.chat

import app.counter.CountSource
import app.notification.NotificationItem

/**
 * Chat callbacks plus menu actions and a count, so one listener can also act as a CountSource.
 */
interface ChatListener : MenuActions, CountSource {
    fun onNotice(text: String)
    fun onMessage(text: NotificationItem, id: String, conversationId: String)
    fun onMessageUpdate(text: NotificationItem, id: String, conversationId: String)
    fun onMessageDeleted(text: NotificationItem, id: String?)
    fun onStatusChanged(username: String, message: Boolean, status: String)
}
