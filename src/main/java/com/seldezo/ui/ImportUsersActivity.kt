package com.seldezo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import app.addressbook.AddressBookPictureLoader
import app.contacts.Contact
import app.core2.AppState
import app.util2.SortedObjectList
import com.ibnux.banten.R
import java.lang.ref.WeakReference

/**
 * The phone's address book, each contact with its invite button, and its search in the toolbar.
 * Inviting a contact imports it when it is already on the service and otherwise invites it
 * (ContactSearchProvider: the invitation service, then the SMS app); the contact picker starts the
 * screen with its request code ("extra_request_code") and gets the chosen address back
 * (InviteController); a channel's screen lists the account's contacts not yet in the channel first and
 * invites into the channel (ContactActionHandler).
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

    private lateinit var controller: AddressBookSearchController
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
        setContentView(R.layout.activity_import_users)
        findViewById<ListView>(android.R.id.list).adapter = adapter
        setTitle(AppState.getLanguageManager().getString("add_contact_import_title"))
        // A channel's screen ("name", as a created channel opens it) invites into that channel.
        val channel = intent.getStringExtra("name")?.let { AppState.getClient()?.getContactList()?.findChannel(it) }
        controller = if (intent.hasExtra("extra_request_code")) InviteController(intent)
            else if (channel != null) ContactActionHandler(channel) else ContactSearchProvider()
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
        // The address book is read: the toolbar's search filters it.
        if (actionBarHelper?.hasSearchListener() == false) {
            actionBarHelper?.startSearch(controller)
        }
    }
}
