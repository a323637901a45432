/*
 * Declares rendering a contact's avatar to a FileNode with theme, shape and status sizing, plus
 * listener registration, reset and release.
 */
package app.avatar

import app.contacts.model.Contact
import app.icons.FileNode

interface AvatarRenderer {

    fun getSize(): Int

    fun render(
        contact: Contact?,
        lightTheme: Boolean,
        round: Boolean,
        statusSize: Float,
        statusExtraSpacing: Float
    ): FileNode?

    fun register(
        listener: ContactUpdateListener,
        priority: Int
    )

    fun reset()

    fun release()
}
