package notifications

import app.contacts.model.Contact
import app.core2.AppState
import app.history2.BaseItem
import app.notification.NotificationItem
import app.session.SessionState

/**
 * The message notifications a history item stands for, in the form the notification center
 * files them: the item's entry (by its id) in the notifier of its contact and account.
 */
object NotificationHelper {

    class Entry(val item: NotificationItem, val contactName: String, val accountId: String)

    /**
     * None for an item without an id, or without a contact, a signed-in session or an account name
     * to file it under (the account's display name, as the history updates file them).
     */
    @JvmStatic
    fun getNotifications(item: BaseItem, session: SessionState?, contact: Contact?): List<Entry> {
        val id = item.id ?: return emptyList()
        val contactName = contact?.getName() ?: return emptyList()
        if (session == null) {
            return emptyList()
        }
        val accountId = AppState.getClient()?.getCurrentUser()?.getDisplayName() ?: return emptyList()
        val entry = NotificationItem(item.type, item.author, item.timeSentMs, null, AppState.getLanguageManager(), id)
        return listOf(Entry(entry, contactName, accountId))
    }
}
