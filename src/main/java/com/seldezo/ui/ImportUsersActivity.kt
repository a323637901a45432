package com.seldezo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import app.addressbook.AddressBookPictureLoader
import app.contacts.Contact
import app.core2.AppState
import app.util2.SortedObjectList
import java.lang.ref.WeakReference

/**
 * The phone's address book, each contact with its invite button. Inviting a contact imports it
 * when it is already on the service and otherwise invites it (InviteController); the contact
 * picker starts the screen with its request code ("extra_request_code") and gets the chosen
 * address back.
 */
class ImportUsersActivity : SeldezoActivity(), AddressBookSearchController.Listener {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, contactsOnSeldezo: Boolean, name: String?): Intent =
            Intent(context, ImportUsersActivity::class.java)
                .putExtra("isSignUp", false)
                .putExtra("contactsOnSeldezo", contactsOnSeldezo)
                .putExtra("name", name)
    }

    private lateinit var controller: InviteController
    private val pictures = AddressBookPictureLoader()
    private val adapter = ItemListAdapter()

    // The rows hold this listener weakly, so the screen keeps it.
    private val inviteListener = object : ContactListItem.InviteListener {
        override fun onInvite(contact: Contact) {
            controller.openContact(this@ImportUsersActivity, contact, this@ImportUsersActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        list.adapter = adapter
        setContentView(list)
        setTitle(AppState.getLanguageManager().getString("add_contact_import_title"))
        controller = InviteController(intent)
        controller.setListener(WeakReference(this))
        pictures.start()
        controller.startImport()
    }

    override fun onDestroy() {
        controller.cancelImport()
        controller.onReset()
        pictures.stop()
        super.onDestroy()
    }

    override fun onImportStarted() {
    }

    override fun onContactsChanged(contacts: SortedObjectList, filteredImported: SortedObjectList) {
        adapter.setItems(contacts.filterIsInstance<Contact>().map { contact ->
            ContactListItem(contact, pictures).also { it.setListener(inviteListener) }
        })
    }

    override fun onContactUpdated() {
        adapter.notifyDataSetChanged()
    }

    override fun onImportFinished() {
    }
}
