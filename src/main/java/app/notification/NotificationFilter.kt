package app.notification

import app.channel.ChatUser
import app.settings2.ConfigAccess

/**
 * Returns true when the setting is on, the first item with text comes from a flagged
 * user, and some item of the notification carries a different non-empty text.
 */
class NotificationFilter(private val settings: ConfigAccess) {

    fun shouldAlert(notification: BaseNotifier): Boolean {
        if (!settings.enableNewConversationNotificationsEntry().value) return false
        // The first item with non-empty text is the reference; with none, nothing alerts.
        val selected = notification.items.firstOrNull { !it.text.isNullOrEmpty() } ?: return false
        val contact = selected.message?.contact as? ChatUser ?: return false
        if (!contact.isFlagged) return false
        return notification.items.any {
            val text = it.text
            // Items repeating the reference text don't count, so one repeated text never alerts.
            text != null && text.isNotEmpty() && text != selected.text
        }
    }
}
