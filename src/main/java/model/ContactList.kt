package model

import app.channel.Channel2
import app.channel.ChatEntry
import app.channel.ChatUser
import app.contacts.model.Contact
import io.reactivex.rxjava3.core.Observable
import org.json.JSONObject

/**
 * The signed-in account's contact list as its owner sees it: lookups, the account's own profile
 * fields from the list, change and timestamp bookkeeping, and the unread and invite counts.
 */
interface ContactList {
    fun findUser(name: String?): ChatUser?
    fun findChannelOrConversation(name: String?): Channel2?
    fun lookup(contact: Contact?): ChatEntry?
    fun removeEntry(contact: Contact?): Boolean
    fun getConversations(): List<Contact>
    fun getDisplayName(name: String): DisplayNameInfo?

    fun getUsername(): String?
    fun getFullName(): String?
    fun getJobTitle(): String?
    fun getCompanyName(): String?
    fun getCompanyLogo(): String?
    fun getFeatures(): Long
    fun getSettings(): JSONObject?
    fun isAdmin(): Boolean
    fun isManager(): Boolean
    fun isEnterprise(): Boolean

    fun isInitialized(): Boolean
    fun isLoaded(): Boolean
    fun isActive(): Boolean
    fun setActive(active: Boolean)
    fun reset()

    fun hasChanges(): Boolean
    fun hasContactChanges(): Boolean
    fun hasConversationChanges(): Boolean
    fun markChanged()
    fun markConversationsChanged()
    fun resetChangeFlags()
    fun resetConversationChanges()
    fun getContactListTimestamp(): Long
    fun updateContactListTimestamp(timestamp: Long)
    fun getConversationsTimestamp(): Long
    fun updateConversationsTimestamp(timestamp: Long)

    fun getNotificationCount(): Int
    fun getNotificationCountObservable(): Observable<Int>
    fun getUnreadObservable(): Observable<Int>
    fun getInviteCountObservable(): Observable<Int>
    fun getNewInviteCountObservable(): Observable<Int>
}
