/*
 * Shows an invite's outcome in the progress dialog as status text with a success or error icon,
 * then dismisses it, flags the contact on success and deselects it.
 */
package com.seldezo.ui

import app.contactpicker.ContactPickerStatus
import app.contacts.Contact as AddressBookContact
import app.icons.Icons
import kotlinx.coroutines.delay

internal suspend fun sendInviteResult(
    res: ContactPickerStatus,
    progress: ProgressDialogHelper,
    contact: AddressBookContact,
    controller: InviteController,
    updateListener: AddressBookSearchController.Listener
) {
    val image = Icons.getDrawable(if (res.success) "success" else "ic_error")
    progress.setMessage(res.status)
    progress.setIcon(image)
    // delay suspends without blocking the main thread; success stays 1 s, failure 5 s.
    val delayInterval = if (res.success) 1000L else 5000L
    delay(delayInterval)
    progress.dismiss()
    contact.isFlagged = res.success
    controller.deselectContact(contact, updateListener)
}
