package com.seldezo.ui.profileupdate

import app.core2.AppState
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import analytics.DisplayNameAddedEvent
import analytics.ProfilePictureEvent
import app.analytics.core.DefaultAnalyticsEvent
import app.analytics.core.PhotoSource
import app.analytics.core.SignUpSource
import app.channel.ChatUser
import app.core2.FeatureFlags
import app.core2.ImageUtils
import app.di2.InstanceProvider
import app.dialogs.IconState
import app.icons.IconTint
import com.ibnux.banten.R
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel
import com.seldezo.ui.Clickify
import com.seldezo.ui.ProfileEditorBase
import com.seldezo.ui.ProfilePictureEditor
import com.seldezo.ui.SeldezoActivity
import team.AccountPlanResolver

/**
 * The Profile Update View Model takes care of the view logics and provides data for rendering.
 */
class ProfileUpdateViewModel(
    environment: PlugInEnvironment,
    launchIntent: Bundle?
)
    : PlugInViewModel(environment, launchIntent) {

    /**
     * Source of the selected photo, reported with analytics.
     */
    private var photoSource: PhotoSource? = null

    /**
     * An observable for the tip displayed on the screen.
     */
    private val tipData = MutableLiveData<String>()

    /**
     * An observable for message displayed to a user when they haven't entered a name, yet they try to save.
     */
    private val userErrorData = MutableLiveData<CharSequence>()

    /**
     * An observable for a hint that is displayed in a nickname field
     */
    private val shiftNameHint = MutableLiveData<String>()

    /**
     * An observable for the name in a profile
     */
    private val userNameData = MutableLiveData<String>()

    /**
     * An observable for the email of the account
     */
    private val emailData = MutableLiveData<String>()

    /**
     * An observable for account photo in a profile
     */
    private val photoData = MutableLiveData<Bitmap?>()

    /**
     * Defines whether the process of saving the profile in progress.
     */
    private val connectingData = MutableLiveData<Boolean>()

    /**
     * Keeps a status of the account.
     */
    private val accountState = MutableLiveData<Boolean>()

    /**
     * Message with the consent link.
     */
    private val consentMessage = MutableLiveData<CharSequence>(
        Clickify.linkify(this.environment.strings.getString("update_profile_consent"), ConsentLinkFactory(this))!!)

    /**
     * Whether save is enabled, which depends on whether there's an internet connection
     */
    private val saveEnabledData = MutableLiveData<Boolean>(!environment.isOffline())

    /**
     * Observable exposed to the view to get a name to display
     */
    val userName: LiveData<String> = userNameData

    /**
     * Observable exposed to the view to get a label to display
     */
    val userError: LiveData<CharSequence> = userErrorData

    /**
     * Observable exposed to the view to get a hint to display in the nickname field.
     */
    val shiftName: LiveData<String> get() = shiftNameHint

    /**
     * Observable exposed to the view to get the connecting flag
     */
    val connecting: LiveData<Boolean> = connectingData

    /**
     * Observable exposed to the view to get the photo
     */
    val photo: LiveData<Bitmap?> = photoData

    /**
     * Whether there is an error
     */
    val hasError: LiveData<Boolean?> = userError.map { error ->
        error?.isNotEmpty()
    }

    /**
     * The entered name, trimmed of whitespace
     */
    val trimmedName: LiveData<String?> = userName.map { name ->
        name?.trim()
    }

    /**
     * Whether the text edit is enabled
     */
    val isEnabled: Boolean get() = ringing

    /**
     * Whether the text edit is enabled
     */
    private var ringing: Boolean = true

    /**
     * See if the save button is enabled
     */
    val saveEnabled: LiveData<Boolean> get() = saveEnabledData

    /**
     * The title to display on the save button
     */
    val buttonTitle: LiveData<String?> = connecting.map { connecting ->
        if (connecting == true) null else environment.strings.getString("update_button_title")
    }

    /**
     * Observable exposed to the view to get an email address
     */
    val email: LiveData<String> get() = emailData

    /**
     * Observable exposed to the view to get the tip
     */
    val tip: LiveData<String> get() = tipData

    /**
     * Observable exposed to the view to get the status of the account
     */
    val accountStatus: LiveData<Boolean> get() = accountState

    /**
     * Observable exposed to the view to get the consent message
     */
    val consent: LiveData<CharSequence> get() = consentMessage

    /**
     * Initializes an instance of the [ProfileUpdateViewModel] with a name of the account.
     * In case if there's no account registered yet, the value will be empty.
     */
    init {

        // Setting title
        mutableTitle.value = environment.strings.getString("update_profile_title")

        // Team accounts get a different tip text.
        tipData.value = environment.strings.getString(if (environment.settings.isTeam()) "update_profile_tip_team" else "update_profile_tip")

        // Setting hint
        userErrorData.value = ""
        shiftNameHint.value = environment.strings.getString("start_shift_name_hint")

        // Setting user name
        userNameData.value = environment.account?.getProfile()?.hash ?: ""

        // Set the contact email
        emailData.value = environment.account?.getDisplayName()

        // Setting photo
        photoData.value = null

        // Setting action enabled
        mutableActionEnabled.value = false

        // Setting connecting flag
        connectingData.value = false

        // Set the account state
        accountState.value = environment.appServices.getAppCoreState().value

        // Setting menu items
        val menuData = listOf(
            IconState(R.id.menu_support, "ic_help", IconTint.APPBAR) {
                // Setting the value and then clearing it fires a single launch. An observer
                // subscribing later sees null, not a replay.
                launchIntentData.value = environment.getAppInfo().version
                launchIntentData.value = null
                true
            })
        mutableItems.value = menuData

        // This is read once at construction. isEnabled does not follow later ringing changes.
        ringing = environment.appServices.isRinging().value as Boolean

        // This is logged each time the view model is constructed.
        val event = DefaultAnalyticsEvent("invite_coworkers_accepted")
        event.addProperty("network", this.environment.getNetworkName())

        // Add plan information
        val plan = AccountPlanResolver(InstanceProvider(this.environment.isRegistered()), this.environment.accountRepository).planFor(this.environment.account)
        // The team property is added only when a plan resolves for the account.
        if (plan != null) {
            event.addProperty("team", plan.edpName)
        }

        // Update analytics
        this.environment.analytics.logEvent(event)
    }

    /**
     * Sets a bitmap redered as photo of the account.
     */
    fun onImageSelected(bmp: Bitmap?, camera: Boolean) {
        // postValue is usable from any thread but applies later. An immediate photoData.value read
        // may still return the previous bitmap.
        photoData.postValue(bmp)
        // Clearing the source with the bitmap keeps a stale source out of the analytics.
        photoSource = if (bmp != null) (if (camera) PhotoSource.FROM_CAMERA else PhotoSource.FROM_LIBRARY) else null
    }

    /**
     * Only s is used. The other parameters mirror the text-watcher callback signature.
     */
    fun onNameTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        userNameData.value = s.toString()
    }

    /**
     * Updates profile of the account with a name and a photo, if specified.
     * Reponds with connecting event which displays a progress bar while saving.
     * On failure displays an error.
     */
    fun save() {
        // Show progress
        connectingData.value = true

        // Save name
        var name = userName.value.toString()
        // Trimming before the empty check rejects whitespace-only names. The trimmed name is also
        // what gets saved and logged.
        name = name.trim()
        if (name.isEmpty()) {
            userErrorData.value = environment.strings.getString("update_profile_error_name")
            // The progress flag is reset here because no save callback will run on this path.
            connectingData.value = false
            return
        }
        val user = ChatUser(environment.account?.getDisplayName())
        val oEditor = ProfilePictureEditor(user, AppState.getClient(), AppState.getConfig(), SeldezoActivity.getVisibleActivity())
        oEditor.setNameCheckPending(true)
        val oProfile = oEditor.pendingProfile
        oProfile.setAlias(name)

        // Save image
        var hasPhoto = false
        val bmp = photoData.value
        if (bmp != null) {
            environment.logger.info("(ProfileUpdateViewMode) update image")
            // Two variants are made from one source: a small one (160, 20480) and a large one
            // (640, 153600).
            var scaledBmp = ImageUtils.scaleBitmap(bmp, 160, true)
            var imageBytes: ByteArray? = null
            if (scaledBmp != null) {
                imageBytes = ImageUtils.compressToJpeg(scaledBmp, 20480)
                // Only a newly created scaled copy is recycled. The source is still held by
                // photoData.
                if (scaledBmp != bmp) {
                    scaledBmp.recycle()
                }
                scaledBmp = null
            }
            // Null is passed when scaling failed.
            oEditor.setSmallImageBytes(imageBytes)
            scaledBmp = ImageUtils.scaleBitmap(bmp, 640, true)
            // The reset keeps a failed large scale from reusing the small image bytes.
            imageBytes = null
            if (scaledBmp != null) {
                imageBytes = ImageUtils.compressToJpeg(scaledBmp, 153600)
                if (scaledBmp != bmp) {
                    scaledBmp.recycle()
                }
            }
            oEditor.setLargeImageBytes(imageBytes)

            // Set has photo. Handle analytics when finished saving.
            hasPhoto = true
        }

        // Update profile image.
        oEditor.save { result ->
            // Handle result.
            if (result == ProfileEditorBase.SaveResult.SUCCESS) {
                // The callback may not run on the main thread, so results go through postValue.
                mutableActionEnabled.postValue(true)

                // Post analytics.
                ProfileUpdateViewModel.Companion.postSignOnEvents(this, hasPhoto, name)

                // The profile store is updated only after a successful save and with the feature
                // flag on.
                if (FeatureFlags.getInstance().isNewUserNotificationEnabled) {
                    environment.profileStore.update(name)
                }
            }
            else {
                // On failure the action stays disabled and the error is shown instead.
                userErrorData.postValue(environment.strings.getString("update_profile_error_save"))
            }

            // This runs for both outcomes, so the progress indicator always ends.
            connectingData.postValue(false)
        }
    }

    companion object {

        /**
         * Posts analytics associated with signing on with updated profile.
         *
         * @param viewModel  Parent profile view model.
         * @param hasPhoto   Whether the user has selected a photo.
         * @param displayName  The user's display name.
         */
        private fun postSignOnEvents(viewModel: ProfileUpdateViewModel, hasPhoto: Boolean, displayName: String) {
            // Profile-picture analytics from this screen always report the sign-on-link source.
            val source: SignUpSource = SignUpSource.FROM_SIGN_ON_LINK

            // Log display name.
            viewModel.environment.analytics.logEvent(DisplayNameAddedEvent(displayName))

            // Log profile picture.
            if (hasPhoto) viewModel.environment.analytics.logEvent(ProfilePictureEvent(viewModel.photoSource, false, source))
        }
    }
}
