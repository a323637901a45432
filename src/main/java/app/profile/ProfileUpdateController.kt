/*
 * Saves a user or channel profile through an UpdateProfileRequest run on the command queue, then
 * spreads the outcome. On success, the callback reports analytics, updates the image caches
 * through updateImages, runs the avatar action for non-channel profiles and informs the listener
 * and notifier. On failure, it tells the listener and logs the request error.
 */
package app.profile

import analytics.ExperimentProperties
import app.avatar.StoredItem
import app.chat.UpdateProfileRequest
import app.profile2.ChannelSettings
import app.profile2.Peer
import app.profile2.UserProfile
import app.request.RecipientSet
import app.ui.AppGlobals

class ProfileUpdateController(
    private val dependencies: UpdateDependencies
) : ProfileUpdateHandler {
    override fun update(
        profile: StoredItem?,
        pictureLarge: ByteArray?,
        pictureThumb: ByteArray?,
        deletePicture: Boolean,
        listener: UpdateProfileRequest.Listener?
    ) {
        // A null profile or an inactive session fails at once through the listener, and no request
        // is built.
        if (profile == null || !dependencies.isActive) {
            listener?.onProfileUpdateFailed()
            return
        }

        val ownProfile = profile is UserProfile
        // channelId is null for any non-channel profile and also for a channel whose name is null;
        // that null later decides whether avatarLoader runs.
        val channelId = (profile as? ChannelSettings)?.name
        val isChannel = profile is ChannelSettings
        // result is a fresh object of the matching kind, read only after the copyFrom call in the
        // success callback.
        val result: Peer = if (isChannel) ChannelSettings() else UserProfile()
        // 1 marks a channel, 0 the own user profile
        val profileKind = if (isChannel) 1 else 0
        val accountId = dependencies.account.getCustomStatus()

        val request = dependencies.profileUpdateFactory.createUpdate(
            profile,
            pictureLarge,
            pictureThumb,
            deletePicture
        )

        request.execute(dependencies.commandQueue) {
            if (request.isSuccessful) {
                request.profile.copyFrom(result)
                // A null name reaches ExperimentProperties as an empty string.
                val userFacingName = result.name ?: ""
                val props = ExperimentProperties(
                    userFacingName,
                    result,
                    dependencies.contactList
                )
                dependencies.analytics4.onResult(props.properties)

                updateImages(
                    profileKind,
                    accountId,
                    result,
                    pictureThumb,
                    pictureLarge,
                    deletePicture
                )

                if (channelId == null) {
                    AppGlobals.logSink.debug("Updated own profile, sending status with new timestamp")
                    dependencies.avatarLoader.execute()
                }

                listener?.onProfileUpdated(result)

                // Contacts are notified only while the client is initialized and only when the
                // update touched a picture: new bytes of either size, or a deletion.
                if (
                    dependencies.isOnline2 &&
                    (deletePicture || pictureLarge != null || pictureThumb != null)
                ) {
                    dependencies.notifier.onContactUpdated(
                        RecipientSet(
                            true,
                            true,
                            false,
                            dependencies.isChatReady
                        )
                    )
                }
            } else {
                listener?.onProfileUpdateFailed()
                val error = request.error
                val userTypeDescription = if (ownProfile) "user" else "channel"
                val nameDescription =
                    if (profile == null) null else profile.name
                AppGlobals.logSink.info(
                    "Failed to save profile for $userTypeDescription $nameDescription " +
                            "while doing update_profile ($error)"
                )
            }
        }
    }

    /**
     * Pushes new picture bytes to, or clears stored pictures from, the small and large caches,
     * keyed by the result's name, accountId and profileKind; new bytes also carry
     * result.createdAt.
     */
    private fun updateImages(
        profileKind: Int,
        accountId: String?,
        result: Peer,
        pictureThumb: ByteArray?,
        pictureLarge: ByteArray?,
        deletePicture: Boolean
    ) {
        // Without a name there is no cache key, so neither cache is touched.
        val contactId = result.name ?: return

        // Each size is handled on its own, and bytes take priority over deletePicture. Example:
        // deletePicture with only a thumbnail sends the thumbnail and clears the large picture.
        if (pictureThumb != null) {
            dependencies.smallImageCache.sendPayload(
                contactId,
                accountId,
                profileKind,
                result.createdAt,
                pictureThumb
            )
        } else if (deletePicture) {
            dependencies.smallImageCache.reportError(
                contactId,
                accountId,
                profileKind
            )
        }

        if (pictureLarge != null) {
            dependencies.largeImageCache.sendPayload(
                contactId,
                accountId,
                profileKind,
                result.createdAt,
                pictureLarge
            )
        } else if (deletePicture) {
            dependencies.largeImageCache.reportError(
                contactId,
                accountId,
                profileKind
            )
        }
    }
}
