/*
 * Edits the signed-in user's profile picture and saves the profile. pickImage opens the platform
 * picture options with a private listener that crops a captured bitmap to a square, scales it with
 * 640 and 160, compresses both copies and hands them to ProfileImageRegistry, or reports an error
 * title through the callback. The editor itself keeps the pending large and small bytes, a deleted
 * flag and the photo source; save fixes the profile name if needed, logs the change and sends
 * everything through ProfileUpdater. The updating flag blocks further saves until the update
 * listener clears it, and either outcome drops the pending image.
 */
package com.seldezo.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import analytics.ProfilePictureEvent
import account.DefaultShiftRepository
import app.analytics.core.PhotoSource
import app.analytics.core.SignUpSource
import app.avatar.StoredItem
import app.channel.ChatUser
import app.chat.AppServices
import app.chat.Log2
import app.chat.ReleaseTask
import app.chat.SessionManager
import app.chat.UpdateProfileRequest
import app.core2.AppState
import app.core2.ImageUtils
import app.icons.Icons
import events.Event
import app.profile.ProfileUpdater
import app.settings2.ConfigAccess
import app.ui.AppGlobals
import app.util2.StringUtils
import java.lang.ref.WeakReference

class ProfilePictureEditor(
    account: ChatUser,
    session: SessionManager?,
    settings: ConfigAccess,
    activity: SeldezoActivity?
) : ProfileEditorBase(account, session, settings) {
    /**
     * Adapts the editor to MediaPickerView; titles and resize errors go back through the callback,
     * and the activity is read from the editor's weak reference.
     */
    private class ImagePickerListener(
        private val callback: (title: CharSequence) -> Unit,
        private val owner: ProfilePictureEditor,
    ) : MediaPickerView {
        override fun getActivity(): Activity? =
            owner.activityRef.get()

        override fun getIndex(): Int =
            960

        override fun getTitle(): CharSequence =
            AppState.getLanguageManager().lookupString("select_image")

        // the delete item is offered only when there is a picture to remove
        override fun getCount(): Int =
            if ((!ImageUtils.isEmpty(owner.originalProfile.name) && !owner.imageDeleted) || owner.largeImageBytes != null)
                /**
                 * For example, a saved name with no deletion, or freshly picked bytes, gives one
                 * delete item; after markDeleted with no new image there are none.
                 */
                1
            else 0

        /**
         * Position is ignored because the only item ever offered is delete.
         */
        override fun getItemIcon(position: Int): Drawable? {
            return Icons.getDrawable("ic_delete")
        }

        override fun getItemText(position: Int): CharSequence {
            return AppState.getLanguageManager().lookupString("delete_picture")
        }

        override fun isEmpty(): Boolean =
            false

        override fun isCapturing(): Boolean =
            false

        override fun getSource(): AttachmentSource =
            AttachmentSource.BROWSE_AND_CAMERA

        override fun setTitle(title: CharSequence) {
            callback(title)
        }

        /**
         * Index 0 is the delete item, so choosing it clears the registered image; other indexes do
         * nothing.
         */
        override fun setSelection(index: Int) {
            if (index == 0) {
                ProfileImageRegistry.clearImage()
            }
        }

        override fun onImageCaptured(
            image: Bitmap,
            isFromCamera: Boolean,
            timeTaken: Long,
        ): Boolean {
            Log2.logInfo("(PROFILE) onImage() callback")
            // The source is recorded before any processing, so it stays set even if resizing fails
            // below.
            setImageSource(
                owner,
                if (isFromCamera) PhotoSource.FROM_CAMERA else PhotoSource.FROM_LIBRARY
            )

            val cropped = ImageUtils.cropToSquare(image)
            // A failed crop reports the resize error and returns true like every other path.
            if (cropped == null) {
                callback(
                    AppState.getLanguageManager().lookupString("profile_error_picture_resize")
                )
                return true
            }
            try {
                var ok = false
                // The scaled copy is recycled after compression unless scaleBitmap returned the
                // cropped bitmap itself, which the finally block owns.
                val big = ImageUtils.scaleBitmap(cropped, 640, true)?.let { bitmap ->
                    val data = ImageUtils.compressToJpeg(
                        bitmap,
                        153600
                    )
                    if (bitmap != cropped) bitmap.recycle()
                    data
                }
                // The small copy is attempted only after the large one succeeds, and the registry
                // is updated only when both exist.
                if (big != null) {
                    val small = ImageUtils.scaleBitmap(cropped, 160, true)?.let {
                        val scaled = ImageUtils.compressToJpeg(
                            it,
                            20480
                        )
                        if (it != cropped) {
                            it.recycle()
                        }
                        scaled
                    }
                    if (small != null) {
                        ProfileImageRegistry.setImage(big, small)
                        ok = true
                    }
                }

                // Any failed scale or compression ends here with the resize error title.
                if (!ok) {
                    callback(
                        AppState.getLanguageManager().lookupString(
                            "profile_error_picture_resize"
                        )
                    )
                }
            } finally {
                // The cropped bitmap is recycled unless it is the caller's own image, which this
                // method does not own.
                if (cropped != image) {
                    cropped.recycle()
                }
            }
            return true
        }

        override fun isBusy(): Boolean =
            false

        /**
         * The flag goes straight to setBusy; only a SeldezoActivityBase reacts to it.
         */
        override fun setEnabled(enabled: Boolean) {
            val a: Activity? = owner.activityRef.get()
            if (a is SeldezoActivityBase) {
                a.setBusy(enabled)
            }
        }

        override fun onKeyEvent(event: Event): Boolean {
            return false
        }

        override fun isOpen(): Boolean =
            true

        override fun reset() {
        }
    }

    /**
     * Sent with the analytics event on save; stays null until an image is captured or deleted.
     */
    private var imageSource: PhotoSource? = null
    /**
     * Renaming the generated setter keeps it from clashing on the JVM with the explicit
     * setNameCheckPending function below.
     */
    @set:JvmName("assignNameCheckPending")
    var nameCheckPending = false
    var imageDeleted = false
        private set
    /**
     * True from the start of save until the update listener reports back; save returns immediately
     * while it is set.
     */
    var updating = false
        private set
    /**
     * Pending picture bytes for the next save; they are cleared after every update result.
     */
    var largeImageBytes: ByteArray? = null
    var smallImageBytes: ByteArray? = null

    override fun getBaseProfile(): StoredItem? {
        return channel?.currentUser?.getProfile()
    }

    /**
     * A weak reference so the editor does not keep the activity alive.
     */
    val activityRef: WeakReference<SeldezoActivity?> = WeakReference(activity)

    /**
     * Requires a connected client, a repository that is not ready and no company name on the
     * conversation; a null conversation counts as no company name.
     */
    fun canChangeImage(): Boolean {
        return AppState.getClient()?.isConnected == true
                && !DefaultShiftRepository.isReady()
                && AppState.getClient()?.conversation?.getCompanyName().isNullOrEmpty()
    }

    fun startChangePassword() {
        val a = activityRef.get() ?: return
        val intent = Intent(a, ChangePasswordActivity::class.java)
        intent.putExtra("mesh", true)
        try {
            // ActivityNotFoundException is caught and ignored, so in that case the call has no
            // visible effect.
            a.startActivityForResult(intent, 37)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun pickImage(callback: (title: CharSequence) -> Unit) {
        val a: Activity = activityRef.get() ?: return
        @Suppress("UNUSED_VARIABLE")
        val config = AppState.getConfig()
        // Each call builds a fresh listener bound to this callback.
        val listener: MediaPickerView = ImagePickerListener(callback, this)
        AppGlobals.uiManager.showPictureOptions(a, listener, true)
    }

    fun isNameCheckPassed(): Boolean {
        // Once canChangeImage fails, the flag stays false even if the client reconnects, until
        // setNameCheckPending sets it again.
        nameCheckPending = nameCheckPending && canChangeImage()
        return nameCheckPending
    }

    /**
     * Deleting drops both pending images, so a following save sends only the deletion flag.
     */
    fun markDeleted() {
        imageSource = PhotoSource.DELETED
        smallImageBytes = null
        largeImageBytes = null
        imageDeleted = true
    }

    fun setImages(
        largeImage: ByteArray,
        smallImage: ByteArray?,
    ) {
        largeImageBytes = largeImage
        smallImageBytes = smallImage
        // Choosing a new image cancels an earlier deletion.
        imageDeleted = false
    }

    fun clearUpdating() {
        updating = false
    }

    fun save(onUpdated: (result: SaveResult) -> Unit) {
        if (updating) {
            return
        }

        // Null names compare as empty; on a mismatch the pending name is reset to the account name
        // before sending.
        if (StringUtils.compareCharSequences(
                pendingProfile.name ?: "",
                account.name ?: ""
            ) != 0
        ) {
            Log2.logError(
                "Detected wrong profile name (" + pendingProfile.name + " / " + account.name + ")"
            )
            pendingProfile.name = account.name
        }
        if (ImageUtils.isEmpty(pendingProfile.name)) {
            Log2.logError("Detected empty profile name")
        }

        // Set before the request so a second tap on save is ignored; both listener paths clear it.
        updating = true

        // The event carries the photo source and whether the original profile was unchanged.
        AppServices.getLogger().logEvent(
            ProfilePictureEvent(
                imageSource,
                !originalProfile.isDirty(),
                SignUpSource.FROM_PROFILE
            )
        )
        val listener: UpdateProfileRequest.Listener = object : UpdateProfileRequest.Listener {
            override fun onProfileUpdated(profile: StoredItem?) {
                clearUpdating()

                // A null profile is treated the same as a failed update.
                if (profile == null) {
                    onProfileUpdateFailed()
                    return
                }

                // The profile is applied before the name check, so a name mismatch is applied yet
                // still reported as failure.
                applyPendingProfile(profile)
                if (profile.name != account.name) {
                    onProfileUpdateFailed()
                    return
                }

                // On success the pending image is dropped, the caller is told, then a release task
                // is posted to the client.
                clearPendingImage(this@ProfilePictureEditor)
                onUpdated(SaveResult.SUCCESS)
                val client = AppState.getClient()
                client.postTask(ReleaseTask(client, 0))
            }

            override fun onProfileUpdateFailed() {
                clearUpdating()
                // Failure also drops the pending image, so the picture has to be picked again
                // before retrying.
                clearPendingImage(this@ProfilePictureEditor)
                onUpdated(SaveResult.FAILURE)
            }
        }

        // Sends the current bytes and deletion flag as they stand when save is called.
        ProfileUpdater.update(
            pendingProfile,
            largeImageBytes,
            smallImageBytes,
            imageDeleted,
            listener
        )
    }

    fun setNameCheckPending(pending: Boolean) {
        nameCheckPending = pending
    }

    companion object {
        fun clearPendingImage(editor: ProfilePictureEditor) {
            // The three fields are cleared together under the editor's monitor.
            synchronized(editor) {
                editor.smallImageBytes = null
                editor.largeImageBytes = null
                editor.imageDeleted = false
            }
        }

        fun setImageSource(editor: ProfilePictureEditor, value: PhotoSource) {
            editor.imageSource = value
        }
    }
}
