/*
 * Tracks the author name of each channel contact whose profile is ChannelSettings and publishes
 * the distinct names, sorted, as a StateFlow. setContactList rebuilds the whole map and decides
 * whether collecting is on. addContact and removeContact then patch single entries under the same
 * lock, and reset drops everything back to null. Any change to the map republishes the full set.
 */
package app.channel

import app.contacts.model.Contact
import app.contacts.model.ContactList
import app.contacts.model.TagManager
import app.profile2.ChannelSettings
import java.util.TreeSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ContactNameIndex : TagManager {
    private val lock = Any()
    /**
     * Null means no contact list is loaded or the index was reset; an empty set means a list is
     * loaded but holds no names.
     */
    private val _names = MutableStateFlow<Set<String>?>(null)
    private var contactNames: HashMap<Contact, String>? = null
    private var collecting = false

    private fun publishNames(nameMap: Map<Contact, String>) {
        val set = nameMap.values.toSet()
        // TreeSet sorts and deduplicates, so two channels by the same author yield one entry.
        _names.value = TreeSet(set)
    }

    override fun addContact(contact: Contact) {
        if (contact.kind != ChatEntry.KIND_CHANNEL) return

        val name = (contact.getProfileInfo() as? ChannelSettings)?.getAuthor() ?: return
        synchronized(lock) {
            if (!this@ContactNameIndex.collecting) return
            val m = this@ContactNameIndex.contactNames ?: return
            // Republishes only if the entry actually changed.
            if (m.put(contact, name) != name) {
                publishNames(m)
            }
        }
    }

    override fun removeContact(contact: Contact) {
        if (contact.kind != ChatEntry.KIND_CHANNEL) return

        val name = (contact.getProfileInfo() as? ChannelSettings)?.getAuthor()
        synchronized(lock) {
            if (!this@ContactNameIndex.collecting) return
            val m = this@ContactNameIndex.contactNames ?: return
            // Returns when the stored value already matches the current author, including when
            // both are null.
            if (m[contact] == name) return
            if (name != null) {
                m[contact] = name
            } else {
                m.remove(contact)
            }
            publishNames(m)
        }
    }

    override fun setContactList(contactList: ContactList) {
        if (contactList.getAccount()?.isLoggedIn() != true) {
            reset()
            return
        }

        val m = HashMap<Contact, String>()
        // For enabled lists collecting stays false, so an empty set is published and later add and
        // remove calls are ignored.
        collecting = !contactList.isEnabledList() && contactList.getAccount()?.isLoggedIn() == true
        if (collecting) {
            contactList.forEachContact { c2 ->
                if (c2.kind == ChatEntry.KIND_CHANNEL) {
                    val name = (c2.getProfileInfo() as? ChannelSettings)?.getAuthor()
                    if (name != null) {
                        m[c2] = name
                    }
                }
            }
        }

        synchronized(lock) {
            contactNames = m
            publishNames(m)
        }
    }

    override fun reset() {
        synchronized(lock) {
            if (contactNames == null) return
            contactNames = null
            collecting = false
            _names.value = null
        }
    }

    override fun getTags(): StateFlow<Set<String>?> = _names
}
