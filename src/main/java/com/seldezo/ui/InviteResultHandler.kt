/*
 * Callback for the invite result that moves handling onto the main thread: each status launches a
 * GlobalScope coroutine on Dispatchers.Main running sendInviteResult with the progress dialog,
 * contact, controller and listener it holds.
 */
package com.seldezo.ui

import app.contactpicker.ContactPickerStatus
import app.contacts.Contact as AddressBookContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class InviteResultHandler(
    val progress: ProgressDialogHelper,
    val contact: AddressBookContact,
    val controller: InviteController,
    val updateListener: AddressBookSearchController.Listener
) : Function1<ContactPickerStatus, Unit> {

    override fun invoke(res: ContactPickerStatus) {
        GlobalScope.launch(Dispatchers.Main) {
            sendInviteResult(res, progress, contact, controller, updateListener)
        }
    }
}
