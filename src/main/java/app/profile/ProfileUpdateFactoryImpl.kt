/*
 * Creates a new UpdateProfileRequest on each call with the held SessionManager, passing the
 * profile, both picture arrays and the delete flag through unchanged.
 */
package app.profile

import app.avatar.StoredItem
import app.chat.SessionManager
import app.chat.UpdateProfileRequest

class ProfileUpdateFactoryImpl(
    private val appService: SessionManager
) : ProfileUpdateFactory {
    override fun createUpdate(
        profile: StoredItem?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean
    ): UpdateProfileRequest {
        return UpdateProfileRequest(appService, profile, pictureLarge, pictureThumb, deletePicture)
    }
}
