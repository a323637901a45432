/*
 * When a contact's image changes, takes a reference on the image and hands the contact, notifier
 * and image to the UI runner in one TripleDispatchRunnable.
 */
package app.notification

import app.core2.AppState
import app.avatar.ContactUpdateListener
import app.chat.TripleDispatchRunnable
import app.contacts.model.Contact
import app.icons.FileNode

class ImageHandler(
    private val notifier: ContactNotification
) : ContactUpdateListener {

    override fun onContactUpdate(image: FileNode, contact: Contact) {
        image.addRef()
        AppState.getUiRunner().post(TripleDispatchRunnable(contact, notifier, image, 2))
    }
}
