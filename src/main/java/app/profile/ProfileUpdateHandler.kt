/*
 * Saves a profile with optional large and thumbnail bytes or a deletion, reporting through the
 * listener.
 */
package app.profile

import app.avatar.StoredItem
import app.chat.UpdateProfileRequest

interface ProfileUpdateHandler {
    fun update(
        profile: StoredItem?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean,
        listener: UpdateProfileRequest.Listener?
    )
}
