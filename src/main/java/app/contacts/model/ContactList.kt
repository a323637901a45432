/*
 * One account's contact list. It offers lookup by id, name or filter, traversal over all contacts,
 * and revision and timestamp bookkeeping. It also reports load, sync and empty states and gives
 * counts as RxJava Observables. Contacts are built with createContact and added with addContact,
 * and getChannel returns a named contact as a FlaggedContact.
 */
package app.contacts.model

import accounts.Account2
import io.reactivex.rxjava3.core.Observable
import org.json.JSONObject

interface ContactList {
    fun getAccount(): Account2?
    fun getContactById(id: String?): Contact?
    fun getContactByName(name: String?): Contact?
    fun getContactByNameAndType(name: String?, type: Int): Contact?
    fun findContact(filter: (Contact) -> Boolean): Contact?
    fun containsContact(contact: Contact?): Boolean
    fun getContacts(): List<Contact>
    /** The ad hoc conversations among the contacts. */
    fun getConversations(): List<Contact>
    /**
     * getGroup and getUser need non-null keys. Below, fold threads one accumulator through the
     * contacts, each operation call receiving the previous result.
     */
    fun getGroup(id: String): GroupInfo?
    fun getUser(username: String): Identity?
    fun <T> fold(initial: T, operation: (Contact, T) -> T): T
    fun clearContacts()
    /**
     * This is fold without a result, run for its side effects on each contact.
     */
    fun forEachContact(operation: (Contact) -> Unit)
    fun filterContacts(query: String, flaggedOnly: Boolean): List<Contact>
    val token: String?

    fun getCount(): Int
    fun getSize(): Int
    fun refreshList()
    fun clearCache()
    fun isSaved(): Boolean
    fun sortContacts()
    fun setRevision(revision: Long)
    fun getRevision(): Long
    fun setTimestamp(ts: Long)

    fun isDirtyList(): Boolean
    fun isLoadingList(): Boolean
    fun isSyncing(): Boolean

    fun isEmptyList(): Boolean
    fun isEnabledList(): Boolean

    fun isReadOnly(): Boolean
    val isAttached: Boolean
    val loadTime: Long
    val syncTime: Long

    fun setLoading(loading: Boolean)

    fun reload()

    fun getLabelText(): String?

    fun getUnreadList(): Observable<Int>

    /**
     * These counts come as Observables for a subscriber, unlike getCount and getSize, which return
     * a single value.
     */
    fun getUnreadTotals(): Observable<Int>

    fun getPendingCount(): Observable<Int>

    fun getTotalCount(): Observable<Int>

    fun getAddress(): String?

    fun getServer(): String?

    fun isEmptyRoster(): Boolean

    fun getNameKey(): String?

    fun createContact(name: String, type: Int): Contact

    /**
     * Both the argument and the result may be null, so callers must handle null on both sides.
     */
    fun addContact(contact: Contact?): Contact?

    fun getChannel(name: String?): FlaggedContact?

    fun toJson(): JSONObject?
}
