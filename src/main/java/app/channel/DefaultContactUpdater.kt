/*
 * Keeps one default contact, chosen from a string setting, marked as the only favorite in the
 * contact list. start registers a setting listener and resolves the contact once. Later setting
 * changes and certain events re-resolve it through refreshDefaultContact, which calls
 * onCloseRequested only when the resolved contact's id changes. onCloseRequested stops the timer,
 * rewrites favorite flags, posts an event and restarts the timer if a contact is set.
 */
package app.channel

import events.Event
import app.settings2.Action
import app.settings2.SettingEntry
import app.ui.AppGlobals
import app.ui.EventSink
import contacts.ContactList

class DefaultContactUpdater(
    getSetting: () -> SettingEntry<String>?,
    getContacts: () -> ContactList?,
    getEventBus: () -> EventSink?,
    private val startTimer: () -> Unit,
    private val stopTimer: () -> Unit
) : ChatCallback {
    val settingProvider = getSetting
    private val contactsProvider = getContacts
    private val eventBusProvider = getEventBus

    private var defaultFound = false
    private var defaultContact: ChatEntry? = null

    private fun refreshDefaultContact() {
        val oldId = defaultContact?.getId()
        // If the setting or contact list is unavailable nothing changes: the previous contact and
        // defaultFound stay as they were.
        val setting = settingProvider() ?: return
        val contacts = contactsProvider() ?: return
        var defaultContact: ChatEntry?

        if (setting.hasValue()) {
            defaultContact = contacts.getContactById(setting.value)
            // True only when the setting's value resolved; the fallback to the default value leaves it false,
            // which is what isActive reports.
            defaultFound = (defaultContact != null)
            if (defaultContact == null)
                defaultContact = contacts.getContactById(setting.defaultValue)
        } else {
            defaultContact = contacts.getContactById(setting.defaultValue)
            defaultFound = false
        }

        this.defaultContact = defaultContact

        // Example: the old id is "a" and the setting now resolves to "b", so favorites are
        // rewritten; an unchanged id, or null staying null, skips the update.
        if (oldId != defaultContact?.getId())
            onCloseRequested()
    }

    override fun onCloseRequested() {
        stopTimer()

        AppGlobals.logSink.info("(FAVORITES) Update default contact")

        // Returning here leaves the timer stopped, since stopTimer already ran.
        val contacts = contactsProvider() ?: return

        val eventBus = eventBusProvider() ?: return

        val contact = defaultContact
        if (contact != null) {
            // Every contact is written, so exactly those sameAs the default end up favorite and
            // all others are cleared.
            contacts.forEachContact { c -> c.setFavorite(c.sameAs(contact)) }
        } else {
            contacts.forEachContact { c -> c.setFavorite(false) }
        }

        eventBus.onContactUpdated(Event(130))
        if (defaultContact != null)
            // The timer runs only while a default contact exists.
            startTimer()
    }

    override fun showItem(event: Event) {
        val code = event.getCode()
        // Event codes after which the default contact is looked up again
        when (code) {
            6, 7, 15, 52 -> refreshDefaultContact()
        }
    }

    override fun start() {
        val setting = settingProvider()
        if (setting != null) {
            setting.addListener(object : Action {
                override fun run() {
                    val name = setting.value
                    val session = session
                    // Re-resolves only when the new value differs from both the current session's
                    // name and its id; with no session both compare against null.
                    if (name != session?.name) {
                        val id = setting.value
                        if (id != session?.getId()) {
                            refreshDefaultContact()
                        }
                    }
                }
            })
        }

        // Resolves the default contact immediately instead of waiting for an event or a setting
        // change.
        refreshDefaultContact()
    }

    override fun setLoading(loading: Boolean) = super.setLoading(loading)

    override fun reload() = super.reload()

    override fun showContent() = super.showContent()

    override fun dismiss() = super.dismiss()

    override fun close2() = super.close2()

    override val isActive: Boolean get() = defaultFound

    override val session: ChatEntry? get() = defaultContact

    override fun showMessage(msg: String) = super.showMessage(msg)
}
