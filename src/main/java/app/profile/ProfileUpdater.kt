package app.profile

import app.avatar.StoredItem
import app.chat.UpdateProfileRequest
import app.core2.AppState

object ProfileUpdater : ProfileUpdateHandler {
    /**
     * Built when this object is first used; AppState.getAudioRouter() and client must be set by then,
     * or !! throws.
     */
    private val updater = ProfileUpdateController(
        UpdateDependenciesImpl(AppState.getAudioRouter()!!, AppState.getClient()!!)
    )

    override fun update(
        profile: StoredItem?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean,
        listener: UpdateProfileRequest.Listener?
    ) {
        updater.update(profile, pictureLarge, pictureThumb, deletePicture, listener)
    }
}
