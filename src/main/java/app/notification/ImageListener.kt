/*
 * Forwards each loaded avatar to the BaseNotifier that registered it, through applyImage; the
 * contact argument is not used.
 */
package app.notification

import app.avatar.ContactUpdateListener
import app.contacts.model.Contact
import app.icons.FileNode

class ImageListener internal constructor(notifier: BaseNotifier) : ContactUpdateListener {
    override fun onContactUpdate(image: FileNode, contact: Contact) {
        BaseNotifier.applyImage(this.notifier, image)
    }

    private val notifier: BaseNotifier

    init {
        this.notifier = notifier
    }
}
