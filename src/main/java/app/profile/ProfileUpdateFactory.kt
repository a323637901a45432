/*
 * Builds the UpdateProfileRequest that ProfileUpdateController executes from a profile and picture
 * bytes.
 */
package app.profile

import app.avatar.StoredItem
import app.chat.UpdateProfileRequest

interface ProfileUpdateFactory {
    fun createUpdate(
        profile: StoredItem?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    ): UpdateProfileRequest
}
