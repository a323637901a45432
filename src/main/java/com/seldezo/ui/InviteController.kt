/*
 * Address book search controller for inviting contacts, answering the request code taken from the
 * starting intent's extra_request_code. openContact either imports a contact's timed names or
 * gathers its phone numbers and email addresses; a single address is invited at once, otherwise
 * InvitePopupMenu lets the user pick one. sendInvite shows a progress dialog and hands
 * ContactPickerManager a contact carrying only the chosen address, with InviteResultHandler
 * receiving the reply. onReset removes the callback registered under the same request code.
 */
package com.seldezo.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.addressbook.AddressBookProvider
import app.contactpicker.ContactPickerManager
import app.contacts.Contact as AddressBookContact
import app.core2.AppState
import app.core2.ArrayList2
import app.icons.Icons
import app.util2.SortedObjectList
import com.ibnux.banten.R

class InviteController(intent: Intent)
    : AddressBookSearchController() {
    /**
     * Scratch lists refilled by each openContact call; only String entries become menu items,
     * phone numbers first.
     */
    private val phoneContacts: ArrayList2 = ArrayList2()
    private val emailContacts: ArrayList2 = ArrayList2()
    /**
     * Stays -1 when the intent lacks the extra.
     */
    private var requestCode: Int = -1

    override fun loadImportedContacts(): SortedObjectList {
        return AddressBookProvider().entries
    }

    override fun loadContacts(): SortedObjectList {
        val tempList: ArrayList2 = ArrayList2()
        val allContacts = AddressBookContact.mergeContacts(AppState.getClient(), tempList, null)
        return allContacts
    }

    private fun buildMenuItems(): List<InviteMenuItem> {
        val items: MutableList<InviteMenuItem> = ArrayList()
        for (item in phoneContacts) {
            if (item is String) {
                items.add(InviteMenuItem(item, true))
            }
        }
        for (item in emailContacts) {
            if (item is String) {
                items.add(InviteMenuItem(item, false))
            }
        }
        return items
    }

    @Override
    override fun onReset() {
        ContactPickerManager.removeCallback(requestCode)
    }

    override fun openContact(
        activity: SeldezoActivityBase,
        contact: AddressBookContact,
        updateListener: AddressBookSearchController.Listener
    ) {
        // Contacts with timed names are imported rather than invited, and end up unflagged and
        // deselected.
        if (contact.hasTimedNames()) {
            val client = AppState.getClient()
            // Without a client the import is skipped, but the contact is still unflagged and
            // deselected.
            if (client != null) {
                val contacts = ArrayList2(contact)
                // The import runs on the client's own thread
                client.runOnClientThread { client.requestImportTimedNames(contacts) }
            }
            contact.isFlagged = false
            deselectContact(contact, updateListener)
            return
        }
        contact.isHidden = false
        deselectContact(contact, updateListener)
        // Clearing first keeps addresses of an earlier contact out of this menu.
        phoneContacts.clear()
        emailContacts.clear()
        AddressBookContact.collectStrings(ArrayList2(contact), phoneContacts, emailContacts)
        val menuItems = buildMenuItems()
        // Exactly one address skips the popup; zero or several go to it.
        if (menuItems.size == 1) {
            sendInvite(activity, contact, menuItems[0], updateListener)
            return
        }
        val popup = InvitePopupMenu(buildMenuItems(), activity, contact, updateListener)
        var title: String? =
            AppState.getLanguageManager().getString("invite_popup_title")
        // The %name% placeholder is replaced by the display name; a missing string leaves the
        // title null.
        title = title?.replace("%name%", contact.displayName)
        popup.showDialog(activity, title)
    }

    fun sendInvite(
        activity: Activity,
        contact: AddressBookContact,
        item: InviteMenuItem,
        updateListener: AddressBookSearchController.Listener
    ) {
        var message: String? =
            AppState.getLanguageManager().getString("invite_sending")
        // The progress dialog cannot be cancelled by the user, so it stays until sendInviteResult
        // dismisses it.
        val dialogHelper = ProgressDialogHelper()
        val btnCancel = Icons.getDrawable("ic_accept")
        dialogHelper.showProgress(activity, message, null, false, false, btnCancel)
        dialogHelper.setCancelable(false)
        var phone: String? = null
        var email: String? = null
        // The label fills either the phone or the email slot and leaves the other null, so the
        // invite targets a single address.
        if (item.phone) {
            phone = item.label
        } else {
            email = item.label
        }
        val inviteContact = AddressBookContact(contact.primaryName, contact.name, phone, email, contact.timestamp)
        val resultHandler =
            InviteResultHandler(dialogHelper, contact, this, updateListener)
        ContactPickerManager.deliverResult(requestCode, inviteContact, resultHandler)
    }

    init {
        val startIntent = intent
        requestCode = startIntent.getIntExtra("extra_request_code", -1)
    }

    /**
     * phone tells whether label holds a phone number or an email address; it chooses both the row
     * icon and the address slot in sendInvite.
     */
    data class InviteMenuItem(
        val label: String,
        val phone: Boolean
    )

    inner class InvitePopupMenu constructor(
        private val items: List<InviteMenuItem>,
        private val activity: Activity,
        private val contact: AddressBookContact,
        private val updateListener: AddressBookSearchController.Listener
    ) : MenuDialogController(true, true) {

        /**
         * Besides refreshing refreshTarget when set, it unhides and deselects the contact, the
         * same reset openContact performs.
         */
        override fun refresh() {
            refreshTarget?.refresh()
            contact.isHidden = false
            deselectContact(contact, updateListener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun bindItemView(view: View?, position: Int) {
            val iconView = view?.findViewById<ImageView>(R.id.info_icon)
            // Rows without name_text are left unbound.
            val nameText = view?.findViewById<TextView>(R.id.name_text) ?: return
            nameText.text = items[position].label
            if (items[position].phone) {
                Icons.setDrawable(iconView, "ic_phone")
            } else {
                Icons.setDrawable(iconView, "ic_email")
            }
        }

        override fun onItemClick(view: View?, position: Int) {
            val item = items[position]
            val act = activity
            sendInvite(act, contact, item, updateListener)
        }
    }

}
