/*
 * Declares the callbacks a chat component receives for notices, new, updated and deleted messages
 * and status changes, plus menu and count behaviour from its parent interfaces.
 */
package app.chat

import app.counter.CountSource
import app.notification.NotificationItem

interface ChatListener : MenuActions, CountSource {
    fun onNotice(accountId: String)
    fun onMessage(item: NotificationItem, contactName: String, accountId: String)
    fun onMessageUpdate(item: NotificationItem, contactName: String, accountId: String)
    /**
     * toName is nullable, unlike the names passed to the other message callbacks.
     */
    fun onMessageDeleted(item: NotificationItem, toName: String?)
    fun onStatusChanged(contactName: String, channel: Boolean, accountId: String)
}
