/*
 * Shows one chat entry's profile (a user, a channel, an invite, the signed-in account) and also
 * drives account setup and channel creation, with the behaviour chosen by the integer mode that
 * onCreate derives from the "type" extra. onCreate builds the contact from intent extras or from a
 * copy of the contacts-list entry, binds every view and starts the profile, channel and user-info
 * loads. When each load answers, showItem updates the loading flags and contact state and then
 * calls the update* methods, which recompute visibility from those fields. Editing works on a
 * cloned Peer held in editedProfile; field listeners write into it, and setEditing(false, true)
 * sends it through saveProfile or a channel update. The companion object gives listener classes
 * and posted runnables static entry points that take the activity.
 */
package com.seldezo.ui

import app.core2.AppState
import app.core2.ImageUtils
import app.addon.AddOn
import app.addon.AddOnButtonHolder
import app.addon.AddOnType
import app.analytics.core.PhotoSource
import app.analytics.core.SignUpSource
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.util.Pair
import app.ui.AppGlobals
import app.core2.ArrayList2
import app.core2.ImageHolder
import app.core2.FeatureFlags
import com.seldezo.ui.consumerchannelquestionnaire.ConsumerChannelQuestionnaireActivity
import app.core2.DispatchTask2
import app.dynamiclinks.PackageLinkProvider
import app.chat.DispatchRunnable2
import app.chat.DeferredTask
import app.chat.TrustedUserTask
import app.chat.AppServices
import app.chat.BlockedUsersRequest
import app.chat.SessionManager
import com.seldezo.ui.ClientHolder
import app.chat.DeferredAction
import app.chat.ChannelPathCheckTask
import app.chat.UserInfoRequest
import app.chat.ProfilesTask
import app.chat.UpdateProfileRequest
import client.ResultCallback
import app.chat.DeviceRunnable
import com.ibnux.banten.R
import com.seldezo.client.dynamiclinks.DynamicLinkHandler
import com.seldezo.onboarding.view.OnboardingActionClickListener
import com.seldezo.onboarding.view.ImportUsersClickListener
import com.seldezo.ui.widget.LabeledModeControlledButton
import com.seldezo.ui.widget.LabeledModeControlledCompoundButton
import com.seldezo.ui.widget.LabeledModeControlledEditText
import com.seldezo.ui.widget.LabeledModeControlledIntSpinner
import app.channel.Channel2
import app.contacts.model.Contact
import app.contacts.model.ContactNames
import app.channel.AdhocChat
import app.channel.ChannelGroup
import app.channel.ChatUser
import analytics.ContactEvent
import analytics.AnalyticsEvent
import analytics.ProfilePictureEvent
import app.icons.IconTint
import app.icons.Icons
import app.sort.LinkParser
import app.language.TextFormatter
import events.Event
import app.contacts.model.ContactAction
import app.contacts.model.ChannelType
import app.ui.ScreenId
import app.avatar.StoredItem
import app.profile.CategoryFormatter
import app.profile.ChannelImagesOptions
import app.profile.ChannelTypeOptions
import app.profile.TimeOptions
import app.profile.LanguageFormatter
import app.profile.OptionSource
import app.profile.VerifiedPhoneOptions
import app.profile.ProfileUpdater
import app.profile.ListFormatter
import app.profile.YesNoOptions
import app.profile2.ChannelCategoryCache
import app.profile2.ChannelSettings
import app.profile2.PictureCache
import app.profile2.LoadCallback
import app.profile2.ReferencedResource
import app.profile2.ContactLanguageCache
import app.profile2.Peer
import app.channel.ChatEntry
import app.profile2.ImageHost
import app.profile2.UserProfile
import app.core.ServerClock
import app.request.SessionRequest
import notifications.ChannelNameEvent
import notifications.ChannelUserEvent
import app.request.ThrottledRequest
import app.core2.ArrayUtils
import app.util2.BooleanHolder
import java.util.concurrent.atomic.AtomicReference
import app.util2.SortedObjectList
import app.util2.StringUtils
import java.text.NumberFormat
import java.util.Collections

/**
 * The activity receives loaded pictures through LoadCallback (onLoaded, onFailed, onReset), clicks
 * on owner and path links through onSpanClick, and picked image bytes through setTarget. Most
 * methods read the shared fields below rather than take parameters, so the order in which a load
 * sets a flag and then calls an update* method matters.
 */
@SuppressLint("InflateParams")
class ProfileActivity : SeldezoActivity(), LoadCallback, ImageHost, Clickify.Span.ClickListener, ByteArrayCallback {
    /**
     * Share-target menu from the last onShareKeyReady. It is kept so that a second share dismisses
     * the previous menu before showing a new one.
     */
    private var shareDialog: MenuDialogController? = null
    private var userVolumeValue: TextView? = null
    /**
     * Language key of the progress message on screen. updateTexts shows it again in the current
     * language. Each load callback hides the progress only while this still holds its own key, so
     * one callback cannot close another's message.
     */
    private var progressKey: String? = null
    private var doneButton: Button? = null
    /**
     * Display rectangle used by the last layout pass. updateLayout returns early while
     * getDisplayRect() still equals it, and onCreate resets it to null so the first measured pass
     * always runs.
     */
    private var lastWindowRect: Rect? = null
    private var userActionsLayout: ViewGroup? = null
    /**
     * True only while updateFields is binding values into the widgets. The check and spinner
     * handlers in the companion test it and do nothing, so values set by the binding are not
     * written back into editedProfile as user edits.
     */
    private var updatingFields = false
    private var addMuteButton: Button? = null
    /**
     * Notification id from the intent, read only in mode 4 (INVITE). declineRequest looks the
     * event up by this id and rejects it.
     */
    private var notificationId: String? = null
    private var removeMuteButton: Button? = null
    /**
     * Id of the thread that ran onCreate. updatePictureFrame applies its change at once only on
     * this thread and posts it otherwise.
     */
    private var uiThreadId: Long = 0L
    private var addTrustButton: Button? = null
    /**
     * Set in onCreate only when a done-button icon was chosen (modes 6 and 7). updateFields shows
     * doneButton only while this is true and no save is running.
     */
    private var hasDoneButton = false
    private var removeTrustButton: Button? = null
    /**
     * True when the intent carried a profile with a positive timestamp, when a listed entry came
     * with a "contact_profile" extra, or when the contact cannot load profiles. While true,
     * onCreate does not schedule ProfilesTask.
     */
    private var profileProvided = false
    private var addModeratorButton: Button? = null
    /**
     * elapsedRealtime of the last requestChannelUsers call; 0 means none yet. refreshChannelUsers
     * allows at most one request per 2000 ms.
     */
    private var lastChannelUsersRequest: Long = 0L
    private var removeModeratorButton: Button? = null
    /**
     * Set by applyLayout once the picture has its size. restoreScroll makes the scroll view
     * visible only after this is true.
     */
    private var layoutReady = false
    private var addAdminButton: Button? = null
    /**
     * Rotating icon for the disabled "connecting" menu item. It is created once and reused,
     * because onPrepareOptionsMenu clears and rebuilds the menu on every invalidate.
     */
    private var connectingIcon: RotatingDrawable? = null
    private var removeAdminButton: Button? = null
    private var scrollView: ScrollViewEx? = null
    private var blockButtonsLayout: View? = null
    private var warningView: View? = null
    private var addBlockButton: Button? = null
    private var collapseView: View? = null
    private var tempBlockIcon: ImageView? = null
    private var collapseButton: TextView? = null
    private var removeBlockButton: Button? = null
    private var pictureWrapper: ProfileFrameLayout? = null
    private var gagButtonsLayout: View? = null
    private var pictureView: ProfileImageView? = null
    private var addGagButton: Button? = null
    private var changePictureIcon: ImageView? = null
    private var tempGagIcon: ImageView? = null
    private var shareIcon: ImageView? = null
    private var removeGagButton: Button? = null
    private var qrIcon: ImageView? = null
    private var kickButton: Button? = null
    private var reportIcon: ImageView? = null
    private var contactRequestLayout: ViewGroup? = null
    private var aboutEdit: LabeledModeControlledEditText? = null
    private var acceptButton: Button? = null
    private var locationEdit: LabeledModeControlledEditText? = null
    private var declineButton: Button? = null
    private var websiteEdit: LabeledModeControlledEditText? = null
    private var blockContactButton: Button? = null
    private var pathEdit: LabeledModeControlledEditText? = null
    private var unblockContactButton: Button? = null
    private var languagesButton: LabeledModeControlledButton? = null
    private var removeContactButton: Button? = null
    private var pathLayout: View? = null
    private var adminActionsLayout: ViewGroup? = null
    private var checkPathButton: Button? = null
    private var adminBlockedUsersButton: Button? = null
    private var nameEdit: LabeledModeControlledEditText? = null
    private var adminGaggedUsersButton: Button? = null
    private var userNameEdit: LabeledModeControlledEditText? = null
    private var adminTrustedUsersButton: Button? = null
    private var categoriesButton: LabeledModeControlledButton? = null
    private var adminModeratorsButton: Button? = null
    private var votingCheck: LabeledModeControlledCompoundButton? = null
    private var adminAdminsButton: Button? = null
    private var verifiedEmailCheck: LabeledModeControlledCompoundButton? = null
    private var adminAlertButton: Button? = null
    private var verifiedPhoneSpinner: LabeledModeControlledIntSpinner? = null
    private var deleteChannelButton: Button? = null
    private var adminTalkCheck: LabeledModeControlledCompoundButton? = null
    private var accountActionsLayout: ViewGroup? = null
    private var anonymousListenersCheck: LabeledModeControlledCompoundButton? = null
    private var changePasswordButton: Button? = null
    private var channelTypeSpinner: LabeledModeControlledIntSpinner? = null
    private var privateInfoButton: Button? = null
    private var imagesSpinner: LabeledModeControlledIntSpinner? = null
    private var blockedContactsButton: Button? = null
    private var textsSpinner: LabeledModeControlledIntSpinner? = null
    private var deleteAccountButton: Button? = null
    private var locationsCheck: LabeledModeControlledCompoundButton? = null
    private var profileButtons: ViewGroup? = null
    /**
     * Where the new picture came from, logged in ProfilePictureEvent on save. onReset sets
     * DELETED; setPictureChange in the companion sets other values.
     */
    private var pictureChange: PhotoSource? = null
    private var userIntTimeSpinner: LabeledModeControlledIntSpinner? = null
    /**
     * Set by deletePicture and cleared by stopEditing. It is sent to ProfileUpdater and decides
     * whether a late-loading picture may still replace the placeholder (onPictureLoaded).
     */
    private var pictureDeleted = false
    /**
     * Whether this screen may enter edit mode. onCreate sets it for modes 2, 6 and 7, and for a
     * listed channel the user manages. Channel events 7, 39 and 50 recompute it through
     * canManageChannel, and restoreState reads it back from the "edit" key.
     */
    private var editable = false
    private var adminIntTimeSpinner: LabeledModeControlledIntSpinner? = null
    /**
     * Large and small versions of a picked picture. A save counts a new picture only when both
     * this and smallImageBytes are non-null.
     */
    private var largeImageBytes: ByteArray? = null
    /**
     * Entry being shown. It is a clone of the contacts-list entry when one exists, otherwise it is
     * built from intent extras, the account, or a new empty channel in mode 7. Almost every method
     * dereferences it with !!, so onCreate finishes the screen when it stays null.
     */
    private var contact: ChatEntry? = null
    private var passwordCheck: LabeledModeControlledCompoundButton? = null
    private var smallImageBytes: ByteArray? = null
    /**
     * Channel from the "channel_name" extra. When it is non-empty, the screen shows moderation
     * actions for this user inside that channel, and user-info loads and channel-user refreshes
     * are keyed to it.
     */
    private var channelName: String? = null
    private var passwordEdit: EditText? = null
    /**
     * Instance state kept from onCreate until restoreState can apply it once the profile data has
     * arrived. While it is non-null, applyLayout keeps the scroll view hidden, and
     * onSaveInstanceState passes it on unchanged.
     */
    private var savedState: Bundle? = null
    /**
     * Role and flag bits of the contact inside channelName. loadUserInfo and event 85 update it,
     * updateUserActions reads it, and the shared tail of showItem resets it to null.
     */
    private var channelUserInfo: BlockedUsersRequest.BlockedUser? = null
    private var subscribersLabel: TextView? = null
    /**
     * Whether the channel description block was last expanded by toggleDescription. It is saved as
     * "expanded" so restoreState can expand it again.
     */
    private var descriptionExpanded = false
    /**
     * Working copy while editing and null otherwise. Nearly every visibility rule treats non-null
     * as "editing". Field handlers write into it, and a cancel drops it without touching contact's
     * stored profile.
     */
    private var editedProfile: Peer? = null
    private var subscribersText: TextView? = null
    /**
     * Phone state of the signed-in account, filled by onPhoneInfoLoaded. phoneNumber stays null
     * until that load succeeds, and a mode-7 save loads it first when it is still null.
     */
    private var phoneVerified = false
    /**
     * loadingProfile, loadingChannelInfo, loadingChannelDetails, loadingUserInfo and saving are
     * OR-ed together in updateBusyState. The first two also hide most fields in updateFields.
     */
    private var loadingProfile = false
    private var ownerLabel: TextView? = null
    private var phoneNumber: String? = null
    private var saving = false
    private var ownerText: TextView? = null
    /**
     * Source passed to addContact and addChannel. onCreate reads it from the "context" extra and
     * uses UNKNOWN when that extra is absent.
     */
    private var contactSource: ContactEvent.Source? = null
    private var loadingChannelInfo = false
    private var memberSinceLabel: TextView? = null
    /**
     * Guards the setup body in onCreate so it runs at most once per instance.
     */
    private var initialized = false
    private var loadingChannelDetails = false
    private var memberSinceText: TextView? = null
    /**
     * Copy of the starting intent, taken in onCreate, from which all the extras are read.
     */
    private var launchIntent: Intent? = null
    private var loadingUserInfo = false
    private var userVolumeLabel: TextView? = null
    /**
     * Whether the entry is in the user's contacts. Event 7 keeps it current, and it gates the
     * admin actions and the connect, disconnect and send-message menu items.
     */
    private var inContacts = false
    private var userVolumeSeekBar: SeekBar? = null
    /**
     * 1 unless the "type" extra names another mode, as mapped in onCreate. Mode 2 may also be
     * chosen when the contact turns out to be the account itself.
     */
    private var mode = 1
    /**
     * One holder per add-on button added to the account actions in mode 2. Each holder keeps the
     * listener so onDestroy can unregister it.
     */
    private val addonButtons = ArrayList<AddOnButtonHolder>()

    /**
     * Opens a multi-choice list only when no other dialog is up. An item starts checked when it is
     * found in selected. Example: items [a, b, c] with selected [c] give [false, false, true]; a
     * null selected leaves every item unchecked.
     */
    @SuppressLint("NewApi")
    private fun showChoiceDialog(items: Array<String?>, selected: Array<String>?, flags: Int, title: String?, callback: ListFormatter) {
        if (isAlive() && !isFinishing && !isDialogShowing()) {
            val checked = BooleanArray(items.size)
            for (i in items.indices) {
                checked[i] = (selected?.indexOf(items[i]) ?: -1) >= 0
            }
            // requireNoNulls throws if any entry is still null, so callers must fill every slot of
            // the items array.
            val dialog = CheckListAdapter(items.requireNoNulls(), checked, flags, callback)
            currentDialog = dialog.createDialog(this, title)
            // The OK listener gets the same checked array and items as the adapter, and reports
            // the choice through callback.
            dialog.addPositiveButton(AppState.getLanguageManager().getString("button_ok"), MultiChoiceListener(dialog, checked, items, callback))
            dialog.show()
        }
    }

    /**
     * Lets the companion's refreshTitle reach updateTexts.
     */
    private fun refreshTexts() = updateTexts()

    /**
     * A late posted step still finds the screen open (isAlive).
     */
    fun isAttached(): Boolean = isAlive()

    /**
     * Result 12 closes the screens that opened this one (they pass it on), back to the main screen.
     */
    private fun resetNavigation() {
        setResult(12)
    }

    /**
     * Used by the decline, block and remove buttons. It acts only when signed in and in mode 4.
     * For a user it declines or blocks the request, for a channel it declines the invite whatever
     * block says, and for any other kind it returns without closing.
     */
    private fun declineRequest(block: Boolean) {
        val client = ClientHolder.client
        if (client.isSignedIn() && mode == 4) {
            val name = contact!!.getName()
            // An entry with no name cannot be declined, so the screen stays open.
            if (ImageUtils.isEmpty(name)) {
                return
            }
            val type = contact!!.getType()
            if (type == ChatEntry.KIND_USER) {
                if (block) {
                    AppServices.getLogger().logEvent(ContactEvent.contactBlocked())
                    client.blockContactRequest(name)
                } else {
                    AppServices.getLogger().logEvent(ContactEvent.contactDeclined())
                    client.declineContactRequest(name)
                }
            } else {
                if (type != ChatEntry.KIND_CHANNEL) {
                    return
                }
                client.declineChannelInvite(name)
            }
            // The pending notification is looked up by the id from the intent and rejected
            // whichever path ran above.
            client.rejectEvent(client.getCache().findByTitle(notificationId))
            val intent = Intent()
            intent.putExtra("notification_accepted", false)
            // Result 32 with notification_accepted false tells the opener the request was
            // declined; onActivityResult in this class passes the same result on.
            setResult(32, intent)
            finish()
        }
    }

    /**
     * Drops any picked picture and shows a placeholder tile. A locked contact gets the
     * profile-style icon, any other the default one. The local reference is released after the
     * tile is handed to the view.
     */
    private fun deletePicture() {
        AppGlobals.logSink.info("(PROFILE) Deleting profile picture")
        pictureDeleted = true
        largeImageBytes = null
        smallImageBytes = null
        val view = pictureView
        if (view != null) {
            view.clearTiles()
            pictureView!!.setTileCount(1)
            val contact = this.contact
            val image: ReferencedResource = if (contact != null && contact.isLocked()) {
                TileIcons.createProfileEntry(isNightMode(), this.contact)
            } else {
                TileIcons.createDefaultEntry(this.contact, isNightMode())
            }
            pictureView!!.setOnlyTileIcon(image, null)
            image.release()
        }
    }

    /**
     * Ends edit mode. Clearing editedProfile switches every update* method back to view rules.
     * updatePictureFrame and updateCollapse read that field, so they must run after it is cleared.
     */
    private fun stopEditing() {
        saving = false
        pictureDeleted = false
        largeImageBytes = null
        smallImageBytes = null
        editedProfile = null
        updatePictureFrame(false)
        updateCollapse()
    }

    /**
     * Enters edit mode (edit=true), saves (edit=false, save=true) or cancels (both false). It acts
     * only when the screen is editable and the request differs from the current state: edit=true
     * needs editedProfile null, edit=false needs it non-null. Any other call only refreshes the
     * collapse button.
     */
    private fun setEditing(edit: Boolean, save: Boolean) {
        if (editable && edit == (editedProfile == null)) {
            val passwordEdit = this.passwordEdit
            if (passwordEdit != null) {
                // passwordEdit's tag is the two-flag array set in onCreate. tag[0] marks a
                // password that must be checked and sent. tag[1] is raised while text is set from
                // code, as onPasswordFocusChanged also does.
                val tag = passwordEdit.getTag() as BooleanArray
                if (edit) {
                    // Without a stored profile there is nothing to clone, so edit mode is not
                    // entered.
                    val profile = contact!!.getStore() ?: return
                    // Editing a clone means a cancel only drops editedProfile; contact's stored
                    // profile keeps its values until the server confirms.
                    val copy = profile.clone() as Peer
                    editedProfile = copy
                    copy.setTitle(contact!!.getName())
                    tag[0] = false
                    tag[1] = true
                    val edited = editedProfile
                    if (edited is ChannelSettings && mode != 7) {
                        if (edited.hasPassword()) {
                            // The real password is never known, so a fixed placeholder marks that
                            // one is set. onPasswordFocusChanged clears it on focus unless tag[0]
                            // is set.
                            this.passwordEdit!!.setText("00000000")
                        }
                        channelTypeSpinner!!.requestFocus()
                    }
                    // Programmatic text changes are finished, so later edits to the field count as
                    // the user's.
                    tag[1] = false
                } else if (save) {
                    KeyboardUtils.hideKeyboard(this)
                    if (ClientHolder.client.isSignedIn()) {
                        val strings = AppState.getLanguageManager()
                        val name = contact!!.getName()
                        // A new channel (mode 7) needs a name; the toast and focus keep the user
                        // in edit mode with saving still false.
                        if (mode == 7 && ImageUtils.isEmpty(name)) {
                            showToastText(strings.getString("error_empty_channel_name"))
                            userNameEdit!!.getInputView().requestFocus()
                            return
                        }
                        val current = contact
                        // Only a ChannelSettings edit on a Channel contact takes the channel
                        // branch. Every other case goes through the plain profile save below.
                        val channel: Channel2? = if (editedProfile is ChannelSettings && current is Channel2) current else null
                        // Only the channel owner may set or change the password; for everyone else
                        // password stays null and no password update is built.
                        val canSetPassword = channel != null && channel.isOwner()
                        val fullName = (userNameEdit!!.text ?: "").toString().trim()
                        val about = (aboutEdit!!.text ?: "").toString().trim()
                        val location = (locationEdit!!.text ?: "").toString().trim()
                        val website = (websiteEdit!!.text ?: "").toString().trim()
                        val path = (pathEdit!!.text ?: "").toString().trim()
                        val password: String? = if (canSetPassword) this.passwordEdit!!.text.toString() else null
                        // Mutable holders, so ProfileUpdateTask below can be handed the values
                        // read from the edited copy.
                        val passwordProtected = BooleanHolder(false)
                        val channelType = AtomicReference<ChannelType>(ChannelType.OPEN)
                        val passwordChanged: Boolean
                        val settingsUpdate: Runnable?
                        val passwordUpdate: Runnable?
                        val settingsChanged: Boolean
                        if (channel != null) {
                            val channelProfile = editedProfile as ChannelSettings
                            // Protection and type come from the edited copy, which the password
                            // check and type spinner listeners have already changed.
                            passwordProtected.setFlag(channelProfile.hasPassword())
                            channelType.set(channelProfile.getType())
                            channelProfile.setWebPath(path)
                            // The live channel has no password but the edit turns protection on,
                            // so the typed text must be checked and sent even if the focus handler
                            // never set tag[0].
                            if (passwordProtected.getFlag() && canSetPassword && !(contact as Channel2).hasPassword()) {
                                tag[0] = true
                            }
                            // True when protection, type or description differ from the live
                            // channel. Example: switching the type from OPEN to another value
                            // makes it true even with the same description.
                            settingsChanged = !(passwordProtected.getFlag() == channel.isPasswordProtected()
                                    && channelType.get() == channel.channelType && about == channel.getDescription())
                            if (passwordProtected.getFlag() && canSetPassword && tag[0]) {
                                // Passwords shorter than 4 characters are refused, and an empty
                                // one gets its own message. Example: "abc" shows the
                                // short-password toast, focuses the field and leaves edit mode on.
                                if (password!!.length < 4) {
                                    if (password.isEmpty()) {
                                        showToastText(strings.getString("error_empty_password"))
                                    } else {
                                        showToastText(strings.getString("error_short_password"))
                                    }
                                    this.passwordEdit!!.requestFocus()
                                    return
                                }
                                val hash = StringUtils.encodeString(password)
                                val currentHash = channel.getPasswordHash()
                                // The hash of the typed password is compared with the stored hash,
                                // with a missing stored hash read as empty text. Only a different
                                // hash counts as a password change.
                                passwordChanged = hash != (currentHash ?: "")
                                // Built now but run only in the success callback, before
                                // settingsUpdate.
                                passwordUpdate = DeviceRunnable(ClientHolder.client, channel.getName(), hash)
                            } else {
                                passwordChanged = false
                                passwordUpdate = null
                            }
                            settingsUpdate = ProfileUpdateTask(channel, channelType, passwordProtected, about)
                            // A password or the PROTECTED_PLUS type turns anonymous listeners off,
                            // the same combination for which updateFields hides that check.
                            if (passwordProtected.getFlag() || channelType.get() == ChannelType.PROTECTED_PLUS) {
                                channelProfile.setAllowAnonymousListeners(false)
                            }
                        } else {
                            val edited = editedProfile
                            if (edited is UserProfile) {
                                edited.setLabel(fullName)
                            }
                            settingsUpdate = null
                            passwordChanged = false
                            settingsChanged = false
                            passwordUpdate = null
                        }
                        // The trimmed about, location and website texts go into the copy through
                        // these setters, so the equality test against the stored profile below
                        // sees them.
                        editedProfile!!.setPath(about)
                        editedProfile!!.setUrl(location)
                        editedProfile!!.setFileName(website)
                        pictureDeleted = pictureDeleted and !ImageUtils.isEmpty(editedProfile!!.getFileName())
                        val pictureRemoved = pictureDeleted
                        // changed is false only when nothing differs: no settings change, no
                        // removed picture, no complete new image pair, a copy equal to the stored
                        // profile, and a mode other than 6 or 7. Modes 6 and 7 always count as
                        // changed.
                        val changed = !(!settingsChanged && !pictureRemoved && (largeImageBytes == null || smallImageBytes == null)
                                && editedProfile == contact!!.getStore() && mode != 6 && mode != 7)
                        val hasChanges = passwordChanged || changed
                        // Set before any async work so updateBusyState shows busy and
                        // onPrepareOptionsMenu leaves out the save items.
                        saving = true
                        // Nothing to send: mode 6 simply closes and the other modes leave edit
                        // mode. Mode 7 never takes this branch.
                        if (!hasChanges && mode != 7) {
                            if (mode == 6) {
                                finish()
                                return
                            }
                            stopEditing()
                        } else if (editedProfile is ChannelSettings && (settingsChanged || passwordChanged || mode == 7)) {
                            val callback = object : ResultCallback {
                                // After the channel call succeeds, the password and settings
                                // runnables run first, then saveProfile sends the rest of the
                                // profile with the same changed flag.
                                override fun onSuccess() {
                                    passwordUpdate?.run()
                                    settingsUpdate?.run()
                                    submitProfile(this@ProfileActivity, changed)
                                }

                                override fun onFailure(code: Int) {
                                    onSaveFailed(this@ProfileActivity, code, true)
                                }
                            }
                            if (mode == 7) {
                                // Creating a channel needs the account's phone info. When it is
                                // not loaded yet, it is loaded first and a failed load ends the
                                // save through onSaveFailed with code -1.
                                if (phoneNumber == null) {
                                    loadPhoneInfo({
                                        createChannel(name, about, channelType.get(), password, callback)
                                    }, Runnable { onSaveFailed(this, -1, true) })
                                } else {
                                    createChannel(name, about, channelType.get(), password, callback)
                                }
                            } else {
                                // Values are copied into locals before the background call, so it
                                // does not read activity fields later. The new password is sent
                                // only when the owner actually changed it.
                                val client = ClientHolder.client
                                val type = channelType.get()
                                val isProtected = passwordProtected.getFlag()
                                val newPassword = if (canSetPassword && passwordChanged) password else null
                                client.runInBackground {
                                    SessionManager.updateChannelProfile(client, name, about, type, canSetPassword, isProtected, newPassword, callback)
                                }
                            }
                        } else {
                            // User profiles, and channel edits that change no channel-level value,
                            // go straight to saveProfile.
                            saveProfile(changed)
                        }
                    } else {
                        showToastText(AppState.getLanguageManager().getString("error_not_signed_in"))
                    }
                } else {
                    // Cancelling account setup (mode 6) or channel creation (mode 7) closes the
                    // screen, since there is no earlier profile to go back to.
                    if (mode == 6 || mode == 7) {
                        finish()
                        return
                    }
                    KeyboardUtils.hideKeyboard(this)
                    stopEditing()
                    // The picture shown during editing may have been replaced or deleted, so it is
                    // reloaded from the stored profile: a locked contact gets the profile icon,
                    // others the large-image cache with this activity as callback, and the default
                    // tile if neither yields an image.
                    var image: ReferencedResource?
                    if (contact!!.isLocked()) {
                        image = TileIcons.createProfileEntry(isNightMode(), contact)
                    } else {
                        val cache = ClientHolder.client.getLargeImageCache()
                        val profile = contact!!.getStore()
                        val accountId = ClientHolder.client.getAccountId()
                        image = (cache as PictureCache).sendWithHandler(profile, accountId, this, null, null)
                    }
                    if (image == null) {
                        image = TileIcons.createDefaultEntry(contact, isNightMode())
                    }
                    pictureView!!.setOnlyTileIcon(image, null)
                    image!!.release()
                }
                // Every path that got here refreshes busy state, the fields and the picture frame,
                // so the screen matches the new value of editedProfile.
                updateBusyState()
                updateFields(true)
                updatePictureFrame(false)
                // After entering edit mode, focus goes to the user-name field for a user profile
                // or to the channel-type spinner for a channel.
                if (mode != 6 && mode != 7) {
                    val edited = editedProfile
                    if (edited != null) {
                        if (edited is UserProfile) {
                            userNameEdit!!.getInputView().requestFocus()
                        } else {
                            channelTypeSpinner!!.requestFocus()
                        }
                    }
                }
            }
        }
        // Runs even when the guard above rejected the call, so the collapse button always matches
        // editedProfile.
        updateCollapse()
    }

    /**
     * Creates the channel on the worker's background thread. The result arrives through callback,
     * which the mode-7 branch of setEditing builds.
     */
    private fun createChannel(name: String?, about: String, type: ChannelType, password: String?, callback: ResultCallback) {
        val client = AppState.getClient() ?: return
        if (!phoneVerified) {
            client.isManagedAccount()
        }
        val worker = ClientHolder.client
        if (name != null) {
            worker.runInBackground { SessionManager.createChannel(worker, name, about, type, password, callback) }
        }
    }

    /**
     * Edit and report actions need a signed-in session that is not still signing in and not
     * restricted.
     */
    private fun canEdit(): Boolean {
        val client = ClientHolder.client
        return client.isSignedIn() && !client.isSigningIn() && !client.isRestricted()
    }

    /**
     * Sends editedProfile through ProfileUpdater with both picture byte arrays and the deleted
     * flag. On success the saved item takes the edited values, then modes 6 and 7 close to the
     * main screen while the other modes leave edit mode. Failure goes to onSaveFailed, with the
     * toast left out in mode 7.
     */
    private fun saveProfile(changed: Boolean) {
        val profile = editedProfile
        if (profile != null) {
            // The creation time is set to -1 on the copy before upload.
            profile.setCreatedAt(-1L)
            val listener = object : UpdateProfileRequest.Listener {
                override fun onProfileUpdated(saved: StoredItem?) {
                    val contact = getContact(this@ProfileActivity)
                    if (this@ProfileActivity.isAlive() && contact != null) {
                        (saved as Peer).copyFrom(profile)
                        if (getMode(this@ProfileActivity) != 6 && getMode(this@ProfileActivity) != 7) {
                            this@ProfileActivity.runOnUiThread { onEditCancelled(this@ProfileActivity) }
                        } else {
                            this@ProfileActivity.runOnUiThread { closeToMain(this@ProfileActivity) }
                        }
                    }
                    // Mode 2 also runs DispatchRunnable2 in the background after a save, even when
                    // the screen has closed in the meantime.
                    if (getMode(this@ProfileActivity) == 2) {
                        val client = ClientHolder.client
                        client.runInBackground(DispatchRunnable2(client, 0))
                    }
                }

                override fun onProfileUpdateFailed() {
                    val activity = this@ProfileActivity
                    onSaveFailed(activity, -1, getMode(activity) != 7)
                }
            }
            // With nothing changed, no request is sent and the screen just leaves edit mode on the
            // UI thread.
            if (changed) {
                val name = profile.name
                val profileName = name ?: ""
                val contactName = contact!!.getName()
                // A case-insensitive mismatch between the profile name and the contact name is
                // logged and the profile takes the contact's name; an empty name is only logged.
                if (app.util2.StringUtils.compareIgnoreCase(profileName, contactName ?: "") != 0) {
                    AppGlobals.logSink.warn("Detected wrong profile name (" + profile.name + " / " + contact!!.getName() + ")")
                    profile.setTitle(contact!!.getName())
                }
                if (ImageUtils.isEmpty(profile.name)) {
                    AppGlobals.logSink.warn("Detected empty profile name")
                }
                val contact = this.contact
                // hasPicture describes the stored profile before this update, not the edit.
                val hasPicture = contact != null && contact.getStore() != null && !ImageUtils.isEmpty(this.contact!!.getStore()!!.getFileName())
                AppServices.getLogger().logEvent(ProfilePictureEvent(pictureChange, hasPicture,
                        if (mode == 6) SignUpSource.FROM_SIGN_ON_LINK else SignUpSource.FROM_PROFILE))
                ProfileUpdater.update(profile, largeImageBytes, smallImageBytes, pictureDeleted, listener)
            } else {
                runOnUiThread { onEditCancelled(this) }
            }
        }
    }

    /**
     * Entry point for picked pictures from setTarget and restoreState. It is ignored unless the
     * screen is alive and editing. The bytes are kept for the save, and showNewImage is posted
     * with no delay so the display happens in a later main-loop pass.
     */
    private fun setNewImage(largeImageBytes: ByteArray, smallImageBytes: ByteArray) {
        AppGlobals.logSink.info("(PROFILE) Processing new image")
        if (isAlive() && editedProfile != null) {
            this.largeImageBytes = largeImageBytes
            this.smallImageBytes = smallImageBytes
            SeldezoBaseApplication.getInstance().postDelayed(Runnable { showNewImage(this) }, 0)
        }
    }

    /**
     * Loads the contact's role in channelName, only for a moderating viewer who is not the contact
     * and not on a managed account. The channel's local user list answers at once when it has the
     * user. Otherwise BlockedUsersRequest asks the server; an empty answer clears loadingUserInfo
     * and retries after 5000 ms through reloadUserInfo.
     */
    private fun loadUserInfo() {
        val client = AppState.getClient() ?: return
        if (!client.isManagedAccount()) {
            val contact = this.contact
            if (contact != null && scrollView != null && !ContactNames.nameMatches(contact, client.getAccountId()) && !ImageUtils.isEmpty(channelName)) {
                val runner = AppState.getUiRunner()
                val channel = client.getContacts().findChannel(channelName)
                if (channel != null && channel.isOwnerAdminOrModerator() && channel.getStatus() == 2) {
                    val channelUser = channel.findUser(this.contact!!.getName())
                    if (channelUser != null) {
                        // The local user's roleBits are enough to build the info, so no request is
                        // made and the action buttons refresh immediately.
                        channelUserInfo = BlockedUsersRequest.BlockedUser(channelUser.getName(), channelUser.roleBits, false)
                        updateUserActions()
                        return
                    }
                    val task = BlockedUsersRequest(client, channelName, this.contact!!.getName())
                    task.schedule(null) {
                        if (scrollView != null) {
                            val info = task.getBlockedUser(this.contact!!.getName())
                            if (info == null) {
                                runner.postDelayed(Runnable { reloadUserInfo(this) }, 5000)
                                runner.post {
                                    loadingUserInfo = false
                                    updateBusyState()
                                }
                            } else {
                                runner.post(Runnable { onUserInfoLoaded(this, info) })
                            }
                        }
                    }
                    // Set after scheduling; the callbacks change it only from tasks posted to the
                    // UI runner.
                    loadingUserInfo = true
                }
            }
        }
    }

    /**
     * Keeps the channel's user list fresh for the kick button, throttled to one request per 2000
     * ms. It does nothing when the screen is paused or the list is already synced. Example: a
     * request made 500 ms ago posts a new try after the remaining 1500 ms.
     */
    private fun refreshChannelUsers() {
        if (isAlive() && isResumed() && !ImageUtils.isEmpty(channelName)) {
            val client = ClientHolder.client
            val channel = client.getContacts().findChannel(channelName) ?: return
            if (!channel.getUserStore().isSynced()) {
                val refresh: Boolean
                if (channel.getLastUserSync() != null) {
                    val last = lastChannelUsersRequest
                    // A first request (lastChannelUsersRequest still 0) goes out at once when the
                    // channel has synced users before.
                    refresh = if (last >= 1L) {
                        last + 2000L <= SystemClock.elapsedRealtime()
                    } else {
                        true
                    }
                } else {
                    refresh = false
                }
                if (refresh) {
                    lastChannelUsersRequest = SystemClock.elapsedRealtime()
                    client.requestChannelUsers(channelName)
                } else if (isAlive() && isResumed() && !ImageUtils.isEmpty(channelName)) {
                    val last = lastChannelUsersRequest
                    var delay = 0L
                    if (last > 1L) {
                        val remaining = 2000L - (SystemClock.elapsedRealtime() - lastChannelUsersRequest)
                        if (remaining >= 0L) {
                            delay = remaining
                        }
                    }
                    // When refresh is not allowed yet, the method posts itself again after the
                    // rest of the 2000 ms window.
                    SeldezoBaseApplication.getInstance().postDelayed(Runnable { requestChannelUsers(this) }, delay)
                }
            }
        }
    }

    /**
     * Shares a channel link: shows a progress message and asks the link builder for a link to the
     * channel's stored profile; ProfileDynamicLinkListener receives the outcome. Other entry kinds
     * are ignored.
     */
    private fun shareChannel() {
        val builder = DynamicLinkHandler(PackageLinkProvider(packageName))
        val contact = this.contact
        if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
            showProgressMessage("share_channel_preparing")
            builder.createPeerLink(this.contact!!.getStore(), ProfileDynamicLinkListener(this))
        }
    }

    /**
     * Shows or hides the channel description block, only while editing a channel. The arrow swaps
     * between collapse and expand icons and, when animated, rotates as it changes. Expanding
     * scrolls the block into view after 100 ms.
     */
    private fun toggleDescription(animate: Boolean) {
        if (collapseButton != null) {
            val view = collapseView
            if (view != null && editedProfile is ChannelSettings) {
                val expand = view.getVisibility() != View.VISIBLE
                descriptionExpanded = expand
                val drawable: Drawable? = if (expand) {
                    Icons.getDrawable("ic_collapse")
                } else {
                    Icons.getDrawable("ic_expand")
                }
                if (drawable != null && animate) {
                    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    val rotating = RotatingDrawable(drawable, if (expand) -180.0f else 180.0f, 0.0f, 10, 250L)
                    rotating.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    collapseButton!!.setCompoundDrawables(null, null, rotating, null)
                    rotating.start()
                } else {
                    collapseButton!!.setCompoundDrawables(null, null, drawable, null)
                }
                if (expand) {
                    collapseView!!.setVisibility(View.VISIBLE)
                    updateCollapseText()
                    if (animate) {
                        SeldezoBaseApplication.getInstance().postDelayed(Runnable { scrollToCollapse(this) }, 100)
                    }
                } else {
                    KeyboardUtils.hideKeyboard(this)
                    val scrollY = scrollView!!.scrollY
                    // When the view has scrolled at least 50 dp (100 px at density 2), the block
                    // turns INVISIBLE, which keeps its space while the view scrolls to the top;
                    // hideCollapsed sets it GONE 250 ms later. Below that threshold it is removed
                    // at once.
                    if (scrollY > 0
                            && scrollY >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, resources.displayMetrics).toInt()) {
                        collapseView!!.setVisibility(View.INVISIBLE)
                        if (animate) {
                            scrollView!!.smoothScrollTo(0, 0)
                            SeldezoBaseApplication.getInstance().postDelayed(Runnable { hideCollapsed(this) }, 250)
                        } else {
                            scrollView!!.scrollTo(0, 0)
                            collapseView!!.setVisibility(View.GONE)
                            updateCollapseText()
                        }
                    } else {
                        collapseView!!.setVisibility(View.GONE)
                        updateCollapseText()
                    }
                }
            }
        }
    }

    /**
     * Account actions (password, private info, blocked contacts, delete) appear only in mode 2 for
     * a user entry, when not editing and canEdit holds. Managed accounts see neither blocked
     * contacts nor account deletion.
     */
    private fun updateAccountActions() {
        val client = ClientHolder.client
        val editing = editedProfile != null && !saving
        val canEdit = client.isSignedIn() && !client.isSigningIn() && !client.isRestricted()
        val ownAccount = contact!!.getType() == ChatEntry.KIND_USER && mode == 2
        val show = !editing && canEdit && ownAccount
        accountActionsLayout!!.setVisibility(if (show) View.VISIBLE else View.GONE)
        if (show) {
            blockedContactsButton!!.setVisibility(if (!client.isManagedAccount()) View.VISIBLE else View.GONE)
        }
        deleteAccountButton!!.setVisibility(if (!show || client.isManagedAccount()) View.GONE else View.VISIBLE)
    }

    /**
     * The menu is rebuilt too, because its items depend on the same loading and saving flags that
     * decide busy state.
     */
    private fun updateBusyState() {
        supportInvalidateOptionsMenu()
        setBusy(loadingProfile || loadingChannelInfo || loadingChannelDetails || loadingUserInfo || saving)
    }

    /**
     * Button text and enabled state follow the add-on's current name and connection; the add-on
     * listeners call this again through refreshButtons.
     */
    private fun updateAddonButtons() {
        for (addonButton in addonButtons) {
            val button = addonButton.button
            val addon = addonButton.addOn
            button.setText(addon.name)
            button.setEnabled(addon.isConnected)
        }
    }

    /**
     * Channel management buttons. They show only online, for a listed channel with status 2, for
     * an owner or a moderator (which includes admins), and not while loading, editing or saving.
     * Trusted users also need canManageTrusted, moderators and alerts need admin, and admins need
     * owner.
     */
    private fun updateAdminActions() {
        if (scrollView != null) {
            val client = ClientHolder.client
            val online = client.isOnline()
            val loading = loadingProfile || loadingChannelInfo
            var profile: Peer? = editedProfile
            val editing = profile != null && !saving
            // Visibility is based on the edited copy while editing, otherwise on the stored
            // profile.
            if (profile == null) {
                profile = contact!!.getStore()
            }
            val channelProfile = if (profile is ChannelSettings) profile else null
            val channel: Channel2? = if (contact!!.getType() == ChatEntry.KIND_CHANNEL) contact as Channel2 else null
            val current = contact
            val owner = current is Channel2 && ContactNames.namesEqual(client.getAccountId(), current.getOwner())
            val admin = channel != null && channel.isOwnerOrAdmin()
            val moderator = channel != null && channel.isOwnerAdminOrModerator()
            val status = contact!!.getStatus()
            val manage = online && channelProfile != null && channel != null && !loading && !editing && !saving
                    && inContacts && (owner || moderator) && status == 2
            val showTrusted = online && manage && channel!!.canManageTrusted()
            val showModerators = online && manage && admin
            val showAdmins = online && manage && owner
            val showLists = online && manage
            // Delete is independent of the management flag: online owner, channel not removed, not
            // editing and not saving. Its button lives outside adminActionsLayout, so hiding that
            // layout below does not hide it.
            val showDelete = !(!online || !owner || channel != null && channel.isRemoved() || editing || saving)
            adminTrustedUsersButton!!.setVisibility(if (showTrusted) View.VISIBLE else View.GONE)
            adminModeratorsButton!!.setVisibility(if (showModerators) View.VISIBLE else View.GONE)
            adminAdminsButton!!.setVisibility(if (showAdmins) View.VISIBLE else View.GONE)
            adminAlertButton!!.setVisibility(if (showModerators) View.VISIBLE else View.GONE)
            adminBlockedUsersButton!!.setVisibility(if (showLists) View.VISIBLE else View.GONE)
            adminGaggedUsersButton!!.setVisibility(if (showLists) View.VISIBLE else View.GONE)
            adminGaggedUsersButton!!.setVisibility(if (showLists) View.VISIBLE else View.GONE)
            deleteChannelButton!!.setVisibility(if (showDelete) View.VISIBLE else View.GONE)
            adminActionsLayout!!.setVisibility(
                    if (!showTrusted && !showModerators && !showAdmins && !showLists) View.GONE else View.VISIBLE)
        }
    }

    /**
     * Moderation buttons for this user inside channelName. The block shows only when signed in,
     * the channel is known and the contact is not the viewer. Mute and unmute are always offered.
     * The role-based buttons need a moderating viewer with status 2, no managed account and loaded
     * channelUserInfo.
     */
    private fun updateUserActions() {
        if (scrollView == null) {
            return
        }
        val visible: Boolean
        if (ClientHolder.client.isSignedIn() && !ImageUtils.isEmpty(channelName) && contact != null) {
            val client = ClientHolder.client
            val channel = client.getContacts().findChannel(channelName)
            if (channel != null && !ContactNames.nameMatches(contact, client.getAccountId())) {
                val canMute = !client.isUserMuted(contact!!.getName())
                val removeTrust: Boolean
                val addTrust: Boolean
                val removeBlock: Boolean
                val addBlock: Boolean
                val removeGag: Boolean
                val addGag: Boolean
                val kick: Boolean
                val removeAdmin: Boolean
                val addAdmin: Boolean
                val removeModerator: Boolean
                val addModerator: Boolean
                val info = this.channelUserInfo
                if (channel.isOwnerAdminOrModerator() && channel.getStatus() == 2 && !client.isManagedAccount() && info != null) {
                    // Owners, admins and moderators cannot be trusted, blocked, gagged or kicked
                    // from here; for everyone else a blocked user can only be unblocked.
                    if (!info.isModerator() && !info.isAdmin() && !info.isOwner()) {
                        if (!info.isBlocked() && channel.canManageTrusted()) {
                            removeTrust = info.isTrusted()
                            addTrust = !removeTrust
                        } else {
                            removeTrust = false
                            addTrust = false
                        }
                        removeBlock = info.isBlocked()
                        addBlock = !removeBlock
                        if (!info.isBlocked()) {
                            removeGag = info.isGagged()
                            addGag = !removeGag
                            // Kick depends on whether the user is in the channel's current user
                            // list, so that list is refreshed here (throttled by
                            // refreshChannelUsers).
                            refreshChannelUsers()
                            kick = channel.getUserStore().findUser(contact!!.getName()) != null
                        } else {
                            removeGag = false
                            addGag = false
                            kick = false
                        }
                    } else {
                        removeTrust = false
                        addTrust = false
                        removeBlock = false
                        addBlock = false
                        removeGag = false
                        addGag = false
                        kick = false
                    }
                    // Only the owner adds or removes admins, and not for a blocked user.
                    if (channel.isOwner() && !info.isBlocked()) {
                        removeAdmin = info.isAdmin()
                        addAdmin = !removeAdmin
                    } else {
                        removeAdmin = false
                        addAdmin = false
                    }
                    // Owners and admins manage moderators for targets that are not blocked, owner
                    // or admin. Example: an owner viewing a plain unblocked user sees add-admin
                    // and add-moderator.
                    if (channel.isOwnerOrAdmin() && !info.isBlocked() && !info.isOwner() && !info.isAdmin()) {
                        removeModerator = !removeAdmin && info.isModerator()
                        addModerator = !removeAdmin && !removeModerator
                    } else {
                        removeModerator = false
                        addModerator = false
                    }
                } else {
                    removeTrust = false
                    removeModerator = false
                    addTrust = false
                    removeBlock = false
                    addBlock = false
                    removeGag = false
                    addGag = false
                    kick = false
                    removeAdmin = false
                    addAdmin = false
                    addModerator = false
                }
                addMuteButton!!.setVisibility(if (canMute) View.VISIBLE else View.GONE)
                removeMuteButton!!.setVisibility(if (!canMute) View.VISIBLE else View.GONE)
                addTrustButton!!.setVisibility(if (addTrust) View.VISIBLE else View.GONE)
                removeTrustButton!!.setVisibility(if (removeTrust) View.VISIBLE else View.GONE)
                addModeratorButton!!.setVisibility(if (addModerator) View.VISIBLE else View.GONE)
                removeModeratorButton!!.setVisibility(if (removeModerator) View.VISIBLE else View.GONE)
                addAdminButton!!.setVisibility(if (addAdmin) View.VISIBLE else View.GONE)
                removeAdminButton!!.setVisibility(if (removeAdmin) View.VISIBLE else View.GONE)
                // The block layout also holds the timed-block icon, so both follow addBlock; the
                // gag layout works the same way.
                blockButtonsLayout!!.setVisibility(if (addBlock) View.VISIBLE else View.GONE)
                removeBlockButton!!.setVisibility(if (removeBlock) View.VISIBLE else View.GONE)
                gagButtonsLayout!!.setVisibility(if (addGag) View.VISIBLE else View.GONE)
                removeGagButton!!.setVisibility(if (removeGag) View.VISIBLE else View.GONE)
                kickButton!!.setVisibility(if (kick) View.VISIBLE else View.GONE)
                visible = true
            } else {
                visible = false
            }
        } else {
            visible = false
        }
        userActionsLayout!!.setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * While editing a channel the description area starts collapsed and the toggle button shows,
     * except during a save. In all other cases the area is visible and the button hidden.
     */
    private fun updateCollapse() {
        if (collapseButton != null) {
            val view = collapseView
            if (view != null) {
                val isChannel = editedProfile is ChannelSettings
                view.setVisibility(if (isChannel) View.GONE else View.VISIBLE)
                collapseButton!!.setVisibility(if (isChannel && !saving) View.VISIBLE else View.GONE)
                if (isChannel && !saving) {
                    val drawable = Icons.getDrawable("ic_expand")
                    drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    collapseButton!!.setCompoundDrawables(null, null, drawable, null)
                    updateCollapseText()
                }
            }
        }
    }

    /**
     * The toggle text reads "show less" while the area is visible and "show more" otherwise, and
     * is changed only while the button itself is visible.
     */
    private fun updateCollapseText() {
        val view = collapseButton
        if (view != null && collapseView != null && view.getVisibility() == View.VISIBLE) {
            if (collapseView!!.getVisibility() == View.VISIBLE) {
                collapseButton!!.setText(AppState.getLanguageManager().getString("profile_show_less"))
            } else {
                collapseButton!!.setText(AppState.getLanguageManager().getString("profile_show_more"))
            }
        }
    }

    /**
     * Request buttons. In mode 4 a user request offers accept, decline and block; a channel invite
     * offers accept and decline, or only remove once the channel is removed. In mode 3 unblock
     * appears for an ignored user outside a channel context. When signed out, all flags stay false
     * and the whole layout is hidden.
     */
    private fun updateContactRequestActions() {
        if (scrollView == null) {
            return
        }
        val contact = this.contact
        var block = false
        var unblock = false
        var remove = false
        var accept = false
        var decline = false
        val client = if (contact != null) ClientHolder.client else null
        if (client != null && client.isSignedIn()) {
            val type = this.contact!!.getType()
            if (mode == 4) {
                block = true
                remove = type == ChatEntry.KIND_CHANNEL && (this.contact as Channel2).isRemoved()
                accept = !remove
                if (type != ChatEntry.KIND_USER) {
                    block = false
                }
                decline = accept
            } else {
                unblock = mode == 3 && type == ChatEntry.KIND_USER && channelName == null && client.getContacts().isIgnored(this.contact!!.getName())
            }
            acceptButton!!.setVisibility(if (accept) View.VISIBLE else View.GONE)
            declineButton!!.setVisibility(if (decline) View.VISIBLE else View.GONE)
            blockContactButton!!.setVisibility(if (block) View.VISIBLE else View.GONE)
            unblockContactButton!!.setVisibility(if (unblock) View.VISIBLE else View.GONE)
            removeContactButton!!.setVisibility(if (remove) View.VISIBLE else View.GONE)
        }
        contactRequestLayout!!.setVisibility(if (accept || decline || block || unblock || remove) View.VISIBLE else View.GONE)
    }

    /**
     * Binds every field from the edited copy or the stored profile and sets its visibility and
     * editability. The screen finishes when the client is neither signed in nor logged in.
     * updatingFields brackets the binding so change listeners ignore it. The method ends by
     * refreshing the picture, account and admin actions and the done button.
     */
    private fun updateFields(animate: Boolean) {
        val client = ClientHolder.client
        if (!client.isSignedIn() && !client.isLoggedIn()) {
            finish()
            return
        }
        if (!isAlive()) {
            return
        }
        val loading = loadingProfile || loadingChannelInfo
        val edited = this.editedProfile
        val editing = edited != null && !saving
        val profile: Peer? = edited ?: this.contact!!.getStore()
        val userProfile = if (profile is UserProfile) profile else null
        val channelProfile = if (profile is ChannelSettings) profile else null
        val channel: Channel2? = if (this.contact!!.getType() == ChatEntry.KIND_CHANNEL) this.contact as Channel2 else null
        // A profile counts as loaded when its timestamp is above 1, or when editing.
        val hasProfile = editing || profile != null && profile.getTimestamp() > 1L
        val website = profile?.getUrl()
        updatingFields = true
        // The channel-name field is shown only when creating a channel (mode 7) and not loading.
        ContactViews.bindEditText(!loading && mode == 7, editing, this.contact!!.getName(), null, this.nameEdit!!, animate)
        val showBasic = !loading
        ContactViews.bindEditText(showBasic, editing, if (profile != null) StringUtils.collapseWhitespace(profile.getSource()) else null, null, aboutEdit!!, animate)
        ContactViews.bindEditText(showBasic, editing, profile?.getId(), null, locationEdit!!, animate)
        ContactViews.bindEditText(showBasic, editing, website, Clickify.linkify(website, LinkParser.parse(website)), websiteEdit!!, animate)
        ContactViews.bindCheckButton(showBasic, editing, if (profile != null) LanguageFormatter.sortLanguages(profile.getTags()) else null, languageOptions, languagesButton!!)
        ContactViews.bindEditText(hasProfile && userProfile != null && !loading, editing, userProfile?.getHash(), null, userNameEdit!!, animate)
        val showMemberSince = profile != null && !editing && !loading
        var memberSince: String? = null
        if (profile != null) {
            // getSize() holds seconds and is turned into milliseconds for formatting; values of 0
            // or below leave the row hidden.
            val created = profile.getSize()
            if (created > 0L) {
                memberSince = ServerClock.formatDate(created * 1000L)
            }
        }
        ContactViews.bindTextOrHide(showMemberSince, memberSince, memberSinceLabel, memberSinceText)
        val showChannel = hasProfile && channelProfile != null && channel != null && !loading
        if (showChannel) {
            client.isManagedAccount()
        }
        ContactViews.bindSpinner(showChannel, editing, if (channelProfile != null) channelProfile.getType().code else -1, channelTypeOptions, channelTypeSpinner!!, animate)
        ContactViews.bindSpinner(showChannel, editing, channelProfile?.getImg() ?: -1, imagesOptions, imagesSpinner!!, animate)
        ContactViews.bindSpinner(showChannel, editing, channelProfile?.getAllowTextMessages() ?: -1, textsOptions, textsSpinner!!, animate)
        ContactViews.bindEditableView(showChannel, editing, channelProfile == null || channelProfile.isAllowLocations(), locationsCheck!!, animate)
        ContactViews.bindEditableView(showChannel, editing, channelProfile != null && channelProfile.isRepAllowed(), votingCheck!!, animate)
        ContactViews.bindEditableView(showChannel, editing, channelProfile != null && channelProfile.isRequireVerifiedEmail(), verifiedEmailCheck!!, animate)
        // The verified-phone spinner is always bound hidden.
        ContactViews.bindSpinner(false, editing, channelProfile?.getRequireVerifiedPhone() ?: -1, phoneVerificationOptions, verifiedPhoneSpinner!!, animate)
        ContactViews.bindEditableView(showChannel, editing, channelProfile != null && channelProfile.isAllowTalkingToAdmins(), this.adminTalkCheck!!, animate)
        // Anonymous listeners are hidden for password-protected or PROTECTED_PLUS channels, the
        // same rule the save applies.
        ContactViews.bindEditableView(showChannel && !channelProfile!!.hasPassword() && channelProfile.getType() != ChannelType.PROTECTED_PLUS,
                editing, channelProfile != null && channelProfile.isAllowAnonymousListeners(), anonymousListenersCheck!!, animate)
        val showOwner = hasProfile && channelProfile != null && channel != null && !loading && !editing
        // The owner shows as "you" for the account itself, as the owner's display name when that
        // user is known and has one, and as the raw owner name otherwise. The text is made
        // clickable so onSpanClick can open the owner's profile.
        val contact = this.contact
        var owner: String?
        if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
            owner = (this.contact as Channel2).getOwner()
            val ownerClient = ClientHolder.client
            if (ContactNames.namesEqual(owner, ownerClient.getAccountId())) {
                owner = AppState.getLanguageManager().getString("contacts_you")
            } else {
                val user = ownerClient.getContacts().findUser(owner)
                if (user != null) {
                    val fullName = user.displayName
                    if (!ImageUtils.isEmpty(fullName)) {
                        owner = fullName
                    }
                }
            }
        } else {
            owner = null
        }
        ContactViews.bindTextOrHide(showOwner, Clickify.clickable(owner, this), ownerLabel, ownerText)
        val showSubscribers = showChannel && !editing
        var subscribers: String? = null
        // Subscribers show only when the count is positive, formatted by the default locale, e.g.
        // 12345 as "12,345" in a US locale.
        if (channel != null) {
            val count = channel.getSubscriberCount()
            if (count > 0) {
                subscribers = NumberFormat.getInstance().format(count.toLong())
            }
        }
        ContactViews.bindTextOrHide(showSubscribers, subscribers, this.subscribersLabel, subscribersText)
        // Categories are hidden during channel creation when team channel creation is enabled.
        ContactViews.bindCheckButton(showChannel && (mode != 7 || !FeatureFlags.getInstance().isTeamChannelCreationEnabled), editing,
                channelProfile?.getCategories(), categoryOptions, categoriesButton!!)
        // Outside editing every viewer sees the password check; while editing only the owner does.
        // The text field appears only while protection is on and editing.
        val showPassword = showChannel && (!editing || channel!!.isOwner())
        val passwordProtected = channelProfile != null && channelProfile.hasPassword()
        val passwordCheck = this.passwordCheck!!
        val passwordEdit: View = this.passwordEdit!!
        ContactViews.bindEditableView(showPassword, editing, passwordProtected, passwordCheck, animate)
        passwordEdit.setVisibility(if (passwordProtected && editing) View.VISIBLE else View.GONE)
        val pathLink: CharSequence? = if (channelProfile != null && !ImageUtils.isEmpty(channelProfile.getWebPath()))
            Clickify.clickable("seldezo.com" + "/" + channelProfile.getWebPath(), this) else null
        val pathEditable = editing && channel != null && channel.isOwner()
        val checkPathButton: View = this.checkPathButton!!
        val pathLayout: View = this.pathLayout!!
        val pathEdit = this.pathEdit!!
        val path = channelProfile?.getWebPath()
        ContactViews.bindEditText(showChannel, pathEditable, path, null, pathEdit, animate)
        if (showChannel) {
            // Only the owner edits the path while editing. Others see the existing path as a link
            // to seldezo.com/<path>, and the whole row is hidden when there is no path.
            if (pathEditable) {
                checkPathButton.setVisibility(View.GONE)
                pathLayout.setVisibility(View.VISIBLE)
            } else if (!ImageUtils.isEmpty(path)) {
                pathEdit.setValue(pathLink)
                checkPathButton.setVisibility(View.GONE)
                pathLayout.setVisibility(View.VISIBLE)
            } else {
                checkPathButton.setVisibility(View.GONE)
                pathLayout.setVisibility(View.GONE)
            }
        } else {
            checkPathButton.setVisibility(View.GONE)
            pathEdit.setVisibility(View.GONE)
            pathLayout.setVisibility(View.GONE)
        }
        // Interrupt-time spinners are shown while editing, or to an owner or admin when viewing.
        val showAdminTime = showChannel && (editing || channel!!.isOwnerOrAdmin())
        val adminTime = channelProfile?.getAdminInterruptTime() ?: -1
        val times = interruptTimeOptions
        ContactViews.bindSpinner(showAdminTime, editing, adminTime, times, adminIntTimeSpinner!!, animate)
        ContactViews.bindSpinner(showChannel && (editing || channel!!.isOwnerOrAdmin()), editing,
                channelProfile?.getUserInterruptTime() ?: -1, times, userIntTimeSpinner!!, animate)
        // Per-user volume appears only for a visible user contact on a screen that cannot be
        // edited, which leaves out the own account. It reads the stored dB value for this user
        // name, with 0 as default.
        if (userProfile != null && !this.editable && !loading && this.contact!!.isVisible()) {
            userVolumeValue!!.setVisibility(View.VISIBLE)
            userVolumeLabel!!.setVisibility(View.VISIBLE)
            this.userVolumeSeekBar!!.setVisibility(View.VISIBLE)
            val audio = AppState.getChannelInfo()
            var volume: Int
            if (audio != null) {
                val name = userProfile.name
                volume = audio.getInt(name ?: "", 0)
            } else {
                volume = 0
            }
            userVolumeValue!!.setText(AppState.getLanguageManager().getString("profile_user_volume_db")
                    .replace("%value%", NumberFormat.getInstance().format(volume.toLong())))
            val seekBar: ProgressBar = this.userVolumeSeekBar!!
            // The seek bar runs 0..80 with 40 as 0 dB, so the value is shifted by 40. Example: -6
            // dB becomes progress 34.
            volume += 40
            seekBar.setProgress(volume)
        } else {
            userVolumeValue!!.setVisibility(View.GONE)
            userVolumeLabel!!.setVisibility(View.GONE)
            this.userVolumeSeekBar!!.setVisibility(View.GONE)
        }
        updatePictureActions()
        updateAccountActions()
        updateAdminActions()
        doneButton!!.setVisibility(if (hasDoneButton && !saving) View.VISIBLE else View.GONE)
        updatingFields = false
    }

    /**
     * Applies savedState once, after the data it depends on has arrived. The show* handlers call
     * it after each load, and clearing savedState at the end makes later calls do nothing. Edit
     * mode is entered again first, then every field is overwritten from the keys that
     * onSaveInstanceState wrote.
     */
    private fun restoreState() {
        val state = savedState
        if (state != null && isAlive() && !isFinishing) {
            val client = AppState.getClient() ?: return
            val editingProfile = state.getBoolean("editingProfile")
            editable = state.getBoolean("edit")
            if (editingProfile) {
                setEditing(true, false)
                userNameEdit!!.setValue(state.getCharSequence("editName"))
                // The about text is stored under a key that depends on the entry kind, matching
                // onSaveInstanceState.
                aboutEdit!!.setValue(state.getCharSequence(if (this.contact!!.getType() == ChatEntry.KIND_USER) "aboutMe" else "channelDescription"))
                locationEdit!!.setValue(state.getCharSequence("location"))
                websiteEdit!!.setValue(state.getCharSequence("website"))
                val edited = editedProfile
                if (edited != null) {
                    val languages = state.getStringArray("languages")
                    edited.setTags(languages)
                    ContactViews.bindCheckButton(true, true, languages, languageOptions, languagesButton!!)
                    if (edited is ChannelSettings) {
                        nameEdit!!.setValue(state.getCharSequence("editSeldezoName"))
                        val type = ChannelType.fromCode(state.getInt("type"))
                        edited.setType(type)
                        ContactViews.bindSpinner(true, true, type.code, channelTypeOptions, channelTypeSpinner!!, true)
                        val categories = state.getStringArray("categories")
                        edited.setCategories(categories)
                        ContactViews.bindCheckButton(true, true, categories, categoryOptions, categoriesButton!!)
                        ContactViews.bindSpinner(true, true, state.getInt("channelImages"), imagesOptions, imagesSpinner!!, true)
                        ContactViews.bindSpinner(true, true, state.getInt("channelTexts"), textsOptions, textsSpinner!!, true)
                        phoneNumber = state.getString("phone")
                        phoneVerified = state.getBoolean("phoneVerified")
                        passwordCheck!!.setValue(state.getBoolean("requirePasswordChecked"))
                        passwordEdit!!.setText(state.getCharSequence("channelPassword"))
                        passwordEdit!!.setVisibility(
                                if (passwordCheck!!.getVisibility() == View.VISIBLE && passwordCheck!!.checkedValue) View.VISIBLE else View.GONE)
                        pathEdit!!.setValue(state.getCharSequence("path"))
                        votingCheck!!.setValue(state.getBoolean("allowVotingChecked"))
                        verifiedEmailCheck!!.setValue(state.getBoolean("requireVerifiedEmailChecked"))
                        this.adminTalkCheck!!.setValue(state.getBoolean("allowUsersToTalkToAdminsChecked"))
                        anonymousListenersCheck!!.setValue(state.getBoolean("allowAnonymousListenersChecked"))
                        locationsCheck!!.setValue(state.getBoolean("locationsChecked"))
                        val userTime = state.getInt("userInterruptTime")
                        edited.setUserInterruptTime(userTime)
                        val adminTime = state.getInt("adminInterruptTime")
                        edited.setAdminInterruptTime(adminTime)
                        val phoneVerification = state.getInt("extraPhoneVerification")
                        edited.setRequireVerifiedPhone(phoneVerification)
                        val channel: Channel2? = if (this.contact!!.getType() == ChatEntry.KIND_CHANNEL) this.contact as Channel2 else null
                        val isAdmin = channel != null && channel.isOwnerOrAdmin()
                        val times = interruptTimeOptions
                        ContactViews.bindSpinner(isAdmin, true, adminTime, times, adminIntTimeSpinner!!, true)
                        ContactViews.bindSpinner(channel != null && channel.isOwnerOrAdmin(), true, userTime, times, userIntTimeSpinner!!, true)
                        if (channel != null && channel.isOwnerOrAdmin()) {
                            client.isManagedAccount()
                        }
                        ContactViews.bindSpinner(false, true, phoneVerification, phoneVerificationOptions, verifiedPhoneSpinner!!, true)
                        if (state.getBoolean("expanded")) {
                            toggleDescription(false)
                        }
                    }
                }
            }
            // The bundle's picture is used only when the registry has no pending image to flush. A
            // saved true restores both byte arrays; a saved false deletes the picture; a missing
            // key leaves the picture as it is.
            if (!ProfileImageRegistry.flushPendingImage()) {
                if (state.getBoolean("hasProfilePicture")) {
                    val large = state.getByteArray("largeImageBytes")
                    val small = state.getByteArray("smallImageBytes")
                    if (large != null && small != null) {
                        setNewImage(large, small)
                    }
                } else if (state.containsKey("hasProfilePicture")) {
                    deletePicture()
                }
            }
            val scrollPosition = state.getInt("scrollPosition", 0)
            // Scrolling is posted so it runs after the restored fields have been laid out;
            // restoreScroll also shows the scroll view once applyLayout has run.
            SeldezoBaseApplication.getInstance().postDelayed({ restoreScroll(this, scrollPosition) }, 0)
            savedState = null
            updateFields(false)
        }
    }

    /**
     * Icons over the picture. Change-picture needs editing plus canEdit in modes 2, 3, 6 and 7.
     * Share is for channels in modes 3 and 5. QR shows unless the QR badge is present. Report
     * needs a reportable user or channel that the viewer cannot edit and has not already reported.
     * A channel that is still loading or removed counts as unavailable.
     */
    private fun updatePictureActions() {
        val client = ClientHolder.client
        val canEdit = canEdit()
        val edited = this.editedProfile
        val editing = edited != null && !saving
        val type = contact!!.getType()
        val reported: Boolean
        val removed: Boolean
        if (type == ChatEntry.KIND_CHANNEL) {
            reported = !editable && client.getContacts().isChannelBlocked(contact!!.getName())
            removed = (contact as Channel2).isRemoved()
        } else {
            reported = false
            removed = false
        }
        val canReport = !contact!!.isOfficial() && !contact!!.badges.contains(ContactAction.REPORT)
        val canShowQr = !contact!!.badges.contains(ContactAction.QR)
        val available = !(contact!!.getType() == ChatEntry.KIND_CHANNEL && (loadingChannelInfo || removed))
        pictureWrapper!!.setVisibility(View.VISIBLE)
        val showChangePicture = available && canEdit && editing && (mode == 2 || mode == 3 || mode == 6 || mode == 7)
        changePictureIcon!!.setVisibility(if (showChangePicture) View.VISIBLE else View.GONE)
        val showShare = available && !editing && type == ChatEntry.KIND_CHANNEL && (mode == 3 || mode == 5)
        shareIcon!!.setVisibility(if (showShare) View.VISIBLE else View.GONE)
        qrIcon!!.setVisibility(if (!editing && canShowQr) View.VISIBLE else View.GONE)
        reportIcon!!.setVisibility(
                if (!available || !canEdit || reported || !canReport || editable || type != ChatEntry.KIND_CHANNEL && type != ChatEntry.KIND_USER) View.GONE else View.VISIBLE)
        updateWarning()
    }

    /**
     * Banner for channels once loading is done: a blue info note when the channel is removed, an
     * orange alert when it is blocked and the viewer cannot edit it, and no banner otherwise.
     */
    private fun updateWarning() {
        if (warningView == null) {
            return
        }
        val client = ClientHolder.client
        val contact = this.contact
        var icon: String? = null
        val show: Boolean
        val color: IconTint?
        if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL && !loadingProfile && !loadingChannelInfo) {
            if ((this.contact as Channel2).isRemoved()) {
                color = IconTint.BLUE
                icon = "ic_info"
                show = true
            } else if (editable || !client.getContacts().isChannelBlocked(this.contact!!.getName())) {
                show = false
                color = null
            } else {
                color = IconTint.ORANGE
                icon = "ic_alert"
                show = true
            }
        } else {
            show = false
            color = null
        }
        warningView!!.setVisibility(if (!show) View.GONE else View.VISIBLE)
        if (!show) {
            return
        }
        val iconView = warningView!!.findViewById<View>(R.id.profileInfoIcon) as ImageView
        val textView = warningView!!.findViewById<View>(R.id.profileInfoText) as TextView
        val moreView: View = warningView!!.findViewById<View>(R.id.profileInfoMore) as TextView
        val text: String
        if (this.contact!!.getType() != ChatEntry.KIND_CHANNEL) {
            text = ""
        } else {
            val strings = AppState.getLanguageManager()
            text = if ((this.contact as Channel2).isRemoved()) strings.getString("channel_details_removed") else strings.getString("channel_details_reported")
        }
        textView.setText(text)
        Icons.setDrawableForStyle(iconView, icon, color)
        moreView.setVisibility(View.GONE)
    }

    /**
     * Asks whether to discard edits, only when no other dialog is open. The title is set only
     * during account setup (mode 6).
     */
    private fun confirmDiscard() {
        if (isAlive() && !isFinishing && !isDialogShowing()) {
            val strings = AppState.getLanguageManager()
            val dialog = BaseDialog(true, true)
            dialog.setMessage(strings.getString("profile_changed_alert"))
            currentDialog = dialog.create(this, if (mode == 6) strings.getString("profile_create_profile_title") else null, null, false)
            dialog.addPositiveButton(strings.getString("button_yes"), ProfileDiscardClickListener(this, dialog))
            dialog.addNegativeButton(strings.getString("button_no"), null, ProfileDialogClickListener(dialog))
            dialog.show()
        }
    }

    /**
     * Loads the signed-in account's own info; onPhoneInfoLoaded stores the phone fields and then
     * runs onLoaded or onFailed.
     */
    private fun loadPhoneInfo(onLoaded: Runnable?, onFailed: Runnable?) {
        val client = ClientHolder.client
        val task = UserInfoRequest(client, client.getAccountId())
        task.schedule(SeldezoBaseApplication.getInstance()) { onPhoneInfoLoaded(this, task, onLoaded, onFailed) }
    }

    /**
     * Owners, matched by name or by the channel's own flag, and admins can edit a channel.
     * Moderators cannot, which keeps editable false for them.
     */
    private fun canManageChannel(): Boolean {
        val contact = this.contact
        if (contact is Channel2) {
            if (ContactNames.namesEqual(ClientHolder.client.getAccountId(), contact.getOwner()) || contact.isOwnerOrAdmin()) {
                return true
            }
        }
        return false
    }

    /**
     * Category names are needed to show channel categories, so the fields are bound again once
     * they load. Only channel entries trigger the load.
     */
    private fun preloadCategories() {
        if (isAlive()) {
            val contact = this.contact
            if (contact != null && contact.getType() == ChatEntry.KIND_CHANNEL) {
                CategoryFormatter.loadThenRun(Runnable { updateFieldsIfShown(this) }, null)
            }
        }
    }

    /**
     * Same as preloadCategories but for language names, for every entry kind.
     */
    private fun preloadLanguages() {
        if (isAlive() && contact != null) {
            LanguageFormatter.loadThenRun(Runnable { updateFieldsIfShown(this) }, null)
        }
    }

    /**
     * Picture-frame clicks toggle its toolbar only when not editing and in portrait. The call runs
     * at once only on the UI thread with post=false. Any other call posts refreshPictureFrame,
     * which calls back with post=false. onCreate uses post=true so the update lands after setup.
     */
    private fun updatePictureFrame(post: Boolean) {
        val layout = pictureWrapper
        if (!post && uiThreadId == Thread.currentThread().id) {
            // The frame toggles its toolbar on click only when editedProfile is null and the
            // screen is in portrait.
            layout?.setToggleOnClick(editedProfile == null && isPortrait())
        } else if (layout != null) {
            SeldezoBaseApplication.getInstance().postDelayed(Runnable { refreshPictureFrame(this) }, 0)
        }
    }

    /**
     * Runs only once the scroll view has a size, and only when the display rectangle changed since
     * the last pass. The view is hidden until the posted applyLayout has sized the picture and
     * shows it again.
     */
    private fun updateLayout() {
        val view = scrollView
        if (view != null && view.width > 0 && view.height > 0) {
            val rect = getDisplayRect()
            if (rect == lastWindowRect) {
                return
            }
            lastWindowRect = rect
            scrollView!!.setVisibility(View.INVISIBLE)
            AppState.getUiRunner().postDelayed({ applyLayout(this) }, 0)
        }
    }

    /**
     * Builds a fresh copy of the stored profile from the text fields and compares it with the
     * stored profile, without touching editedProfile. The discard dialog in mode 6 uses the
     * result.
     */
    private fun hasChanges(): Boolean {
        val editable = this.editable
        var changed = false
        if (editable && editedProfile != null) {
            val original = contact!!.getStore() ?: return false
            val copy = original.clone() as Peer
            val fullName = (userNameEdit!!.text ?: "").toString().trim()
            val about = (aboutEdit!!.text ?: "").toString().trim()
            val location = (locationEdit!!.text ?: "").toString().trim()
            val website = (websiteEdit!!.text ?: "").toString().trim()
            val path = (pathEdit!!.text ?: "").toString().trim()
            if (copy is UserProfile) {
                copy.setLabel(fullName)
            } else if (copy is ChannelSettings) {
                copy.setWebPath(path)
            }
            copy.setPath(about)
            copy.setUrl(location)
            copy.setFileName(website)
            // A deleted picture counts only when the copy has a non-empty file name, and a new
            // picture only when both byte arrays are present.
            if (pictureDeleted && !ImageUtils.isEmpty(copy.getFileName()) || largeImageBytes != null && smallImageBytes != null
                    || copy != contact!!.getStore()) {
                changed = true
            }
        }
        return changed
    }

    /**
     * An acquired reference keeps the image alive until the posted DispatchTask2 has used it.
     */
    override fun onLoaded(source: Any?, index: Int, key: String, image: ReferencedResource) {
        if (!isAlive()) {
            return
        }
        image.acquire()
        SeldezoBaseApplication.getInstance().post(DispatchTask2(this, image, 2))
    }

    /**
     * A picture reset from the picker counts as a deletion for ProfilePictureEvent.
     */
    override fun onReset() {
        pictureChange = PhotoSource.DELETED
        deletePicture()
    }

    /**
     * The key is kept so updateTexts can show the message again in a new language and callbacks
     * can tell whether the visible progress is theirs.
     */
    internal fun showProgressMessage(key: String) {
        progressKey = key
        showProgress(AppState.getLanguageManager().getString(key))
    }

    /**
     * Sets every label from the language manager; groups that stay hidden in this mode are
     * skipped. It binds the fields again and sets the title: the create titles in modes 6 and 7,
     * otherwise the display name, falling back to the type name when that is empty, or to the raw
     * name when the entry has no display name.
     */
    @SuppressLint("SetTextI18n")
    override fun updateTexts() {
        if (isAlive() && scrollView != null) {
            val strings = AppState.getLanguageManager()
            val isChannel = this.contact is Channel2
            changePictureIcon!!.setContentDescription(strings.getString("menu_change_picture"))
            shareIcon!!.setContentDescription(strings.getString("menu_share_channel"))
            qrIcon!!.setContentDescription(strings.getString("menu_view_qr_code"))
            reportIcon!!.setContentDescription(strings.getString("menu_report_profile"))
            aboutEdit!!.setLabelText(strings.getString(if (this.contact!!.getType() == ChatEntry.KIND_USER) "profile_about" else "profile_channel_about"))
            locationEdit!!.setLabelText(strings.getString("profile_location"))
            websiteEdit!!.setLabelText(strings.getString("profile_website"))
            pathEdit!!.setLabelText(strings.getString("profile_path"))
            pathEdit!!.setOptionalPrefixText("seldezo.com/")
            languagesButton!!.setLabelText(strings.getString("profile_languages"))
            languagesButton!!.getInputView().setText(strings.getString("button_choose"))
            checkPathButton!!.setText(strings.getString("button_check_availability"))
            nameEdit!!.setLabelText(strings.getString(if (this.mode == 7) "profile_channel_name" else "profile_user_name"))
            userNameEdit!!.setLabelText(strings.getString("profile_user_name"))
            categoriesButton!!.setLabelText(strings.getString("profile_channel_categories"))
            categoriesButton!!.getInputView().setText(strings.getString("button_choose"))
            votingCheck!!.setLabelText(strings.getString("profile_channel_voting"))
            votingCheck!!.getInputView().setText(strings.getString("profile_channel_voting"))
            verifiedEmailCheck!!.setLabelText(strings.getString("profile_channel_require_verified_email"))
            verifiedEmailCheck!!.getInputView().setText(strings.getString("profile_channel_require_verified_email"))
            verifiedPhoneSpinner!!.setLabelText(strings.getString("profile_channel_require_verified_phone"))
            adminTalkCheck!!.setLabelText(strings.getString("profile_channel_allow_talking_to_admin"))
            adminTalkCheck!!.getInputView().setText(strings.getString("profile_channel_allow_talking_to_admin"))
            anonymousListenersCheck!!.setLabelText(strings.getString("profile_channel_allow_anonymous_listeners"))
            anonymousListenersCheck!!.getInputView().setText(strings.getString("profile_channel_allow_anonymous_listeners"))
            channelTypeSpinner!!.setLabelText(strings.getString("profile_channel_type"))
            adminIntTimeSpinner!!.setLabelText(strings.getString("profile_channel_admin_int_time"))
            userIntTimeSpinner!!.setLabelText(strings.getString("profile_channel_user_int_time"))
            imagesSpinner!!.setLabelText(strings.getString("profile_channel_images"))
            textsSpinner!!.setLabelText(strings.getString("profile_channel_texts"))
            locationsCheck!!.setLabelText(strings.getString("profile_channel_locations"))
            locationsCheck!!.getInputView().setText(strings.getString("profile_channel_locations"))
            passwordCheck!!.setLabelText(strings.getString("profile_channel_password"))
            passwordCheck!!.getInputView().setText(strings.getString("profile_channel_password"))
            this.subscribersLabel!!.setText(strings.getString("profile_channel_subscribers"))
            ownerLabel!!.setText(strings.getString("profile_channel_owner"))
            memberSinceLabel!!.setText(strings.getString(if (isChannel) "profile_channel_creation_time" else "profile_user_member_since"))
            userVolumeLabel!!.setText(strings.getString("profile_user_volume"))
            if (!ImageUtils.isEmpty(channelName)) {
                addMuteButton!!.setText(strings.getString("menu_mute_user"))
                removeMuteButton!!.setText(strings.getString("menu_unmute_user"))
                addTrustButton!!.setText(strings.getString("menu_add_trusted"))
                removeTrustButton!!.setText(strings.getString("menu_remove_trusted"))
                addModeratorButton!!.setText(strings.getString("menu_add_moderator"))
                removeModeratorButton!!.setText(strings.getString("menu_remove_moderator"))
                addAdminButton!!.setText(strings.getString("menu_add_admin"))
                removeAdminButton!!.setText(strings.getString("menu_remove_admin"))
                addBlockButton!!.setText(strings.getString("menu_block_user"))
                removeBlockButton!!.setText(strings.getString("unblock"))
                tempBlockIcon!!.setContentDescription(strings.getString("block_temp"))
                addGagButton!!.setText(strings.getString("menu_add_gagged"))
                removeGagButton!!.setText(strings.getString("menu_remove_gagged"))
                tempGagIcon!!.setContentDescription(strings.getString("gag_temp"))
                kickButton!!.setText(strings.getString("menu_kick_user"))
            }
            if (mode == 4 || mode == 3) {
                acceptButton!!.setText(strings.getString("accept"))
                declineButton!!.setText(strings.getString("decline"))
                blockContactButton!!.setText(strings.getString("block"))
                unblockContactButton!!.setText(strings.getString("unblock"))
                removeContactButton!!.setText(strings.getString("remove"))
            }
            if (this.contact!!.getType() == ChatEntry.KIND_CHANNEL) {
                adminBlockedUsersButton!!.setText(strings.getString("channel_details_blocked_users"))
                adminGaggedUsersButton!!.setText(strings.getString("channel_details_gagged_users"))
                adminTrustedUsersButton!!.setText(strings.getString("channel_details_trusted_users"))
                adminModeratorsButton!!.setText(strings.getString("channel_details_moderators"))
                adminAdminsButton!!.setText(strings.getString("channel_details_admins"))
                adminAlertButton!!.setText(strings.getString("channel_details_alert_subscribers"))
                deleteChannelButton!!.setText(strings.getString("button_delete"))
            }
            if (this.mode == 2) {
                changePasswordButton!!.setText(strings.getString("profile_change_password"))
                privateInfoButton!!.setText(strings.getString("profile_private_info"))
                blockedContactsButton!!.setText(strings.getString("profile_blocked_contacts"))
                deleteAccountButton!!.setText(strings.getString("profile_delete_account"))
            }
            val doneText = if (mode == 6) strings.getString("menu_save") else if (mode == 7) strings.getString("menu_create") else ""
            doneButton!!.setText(doneText)
            if (isProgressShowing()) {
                showProgress(AppState.getLanguageManager().getString(progressKey ?: ""))
            }
            updateFields(false)
            val titleStrings = AppState.getLanguageManager()
            var title: String? = null
            if (mode == 6) {
                title = titleStrings.getString("profile_create_profile_title")
            } else if (mode == 7) {
                title = titleStrings.getString("profile_create_channel_title")
            } else {
                val contact = this.contact
                if (contact != null) {
                    if (contact.hasDisplayName()) {
                        title = contact.displayName
                        if (ImageUtils.isEmpty(title)) {
                            title = contact.getTypeName()
                        }
                    } else {
                        title = contact.getName()
                    }
                }
            }
            setTitle(title)
            preloadCategories()
            preloadLanguages()
            updateCollapseText()
            updateWarning()
        }
    }

    /**
     * Reacts to client events by type. Types 0, 1, 2, 21, 22 and 23 fall through to the shared
     * refresh at the end, which also resets channelUserInfo; every other handled type returns
     * early.
     */
    override fun showItem(event: Event) {
        super.showItem(event)
        if (this.contact == null) {
            return
        }
        val client = AppState.getClient() ?: return
        val accountId = client.getAccountId()
        when (event.getType()) {
            0, 2, 21, 22, 23 -> {
            }
            1 -> loadUserInfo()
            7 -> {
                // In modes 3 and 5 the entry is looked up in the contacts list again. A found
                // entry refreshes inContacts and, for channels, editable. When the states differ,
                // the list entry's state is copied onto the local contact, or status is set to 0
                // when the entry is gone.
                if (mode == 3 || mode == 5) {
                    val found = client.getContacts().find(this.contact)
                    inContacts = found != null
                    if (found != null && found.getType() == ChatEntry.KIND_CHANNEL) {
                        editable = canManageChannel()
                    }
                    if (!this.contact!!.isSameState(found)) {
                        if (found != null) {
                            found.copyStateLight(this.contact)
                        } else {
                            this.contact!!.setStatus(0)
                        }
                        updatePictureActions()
                        updateAdminActions()
                        updateBusyState()
                    }
                    updateBusyState()
                }
                updateUserActions()
                return
            }
            15 -> {
                val changed = event.getData() as Contact
                // Only modes 3 and 5 close on this event, and only when it concerns the shown
                // entry; result 12 also closes the screens that opened this one.
                if (mode != 5 && mode != 3 || !changed.sameAs(this.contact)) {
                    return
                }
                setResult(12)
                finish()
                return
            }
            37 -> {
                if (!ImageUtils.isEmpty(channelName) && (event.getData() as Channel2).matchesName(channelName)) {
                    updateUserActions()
                }
                return
            }
            39 -> {
                // A channel-info answer is taken only while loadingChannelInfo is set and only for
                // this channel. When the event carries a different object, its owner, subscriber
                // count, type, protection, description, limits and removed flag are copied over.
                if (loadingChannelInfo) {
                    val channel = event.getData() as Channel2?
                    if (channel != null && channel.sameAs(this.contact)) {
                        loadingChannelInfo = false
                        val contact = this.contact
                        if (channel !== contact) {
                            (contact as Channel2).setOwner(channel.getOwner())
                            (this.contact as Channel2).setSubscriberCount(channel.getSubscriberCount())
                            (this.contact as Channel2).setChannelType(channel.channelType)
                            (this.contact as Channel2).setPasswordProtected(channel.isPasswordProtected())
                            (this.contact as Channel2).setDescription(channel.getDescription())
                            (this.contact as Channel2).setLimits(channel.getLimits())
                            (this.contact as Channel2).setRemoved(channel.isRemoved())
                        }
                        editable = canManageChannel()
                        preloadCategories()
                        // The stored profile's type and password flag follow the live channel, so
                        // updateFields and the save comparison start from the server's values.
                        val profile = this.contact!!.getStore() as ChannelSettings?
                        if (profile != null) {
                            profile.setType(channel.channelType)
                            profile.setHasPassword(channel.hasPassword())
                        }
                        if (isAlive()) {
                            updateBusyState()
                            // Fields are bound again and saved state applied only when not
                            // editing, so an answer that arrives mid-edit does not overwrite the
                            // user's input.
                            if (editedProfile == null) {
                                updateFields(true)
                                restoreState()
                            }
                            updateWarning()
                            if (editedProfile != null) {
                                updatePictureActions()
                                updateAdminActions()
                            }
                        }
                    }
                    if (!ImageUtils.isEmpty(channelName) && channel != null && channelUserInfo != null && channel.matchesName(channelName)) {
                        // Owner status is derived by comparing normalized names, because the role
                        // info from BlockedUsersRequest may not include it.
                        channelUserInfo!!.setOwner(ContactNames.namesEqual(channel.getOwner(), this.contact!!.getName()))
                        updateUserActions()
                    }
                    return
                }
                if (!ImageUtils.isEmpty(channelName)) {
                    updateUserActions()
                }
                return
            }
            47 -> {
                val request = event as ThrottledRequest
                // A pending contact request for this entry is taken only while the screen is in
                // front and the request has not expired, then marked done and handled.
                if (!request.isExpired() && isResumed()) {
                    val requested = request.getContext()
                    if (this.contact!!.sameAs(requested)) {
                        request.markDone()
                        handleContactRequest(requested.name, false)
                        return
                    }
                }
                return
            }
            50 -> {
                if (this.contact!!.getType() == ChatEntry.KIND_CHANNEL) {
                    val detailsName = (event as ChannelNameEvent).getChannelName()
                    val name = this.contact!!.getName()
                    // Channel details for this channel (case-insensitive name match) clear
                    // loadingChannelDetails and copy the viewer's permissions and limits from the
                    // list entry, which can change editable.
                    if ((name ?: "").equals(detailsName ?: "", ignoreCase = true)) {
                        loadingChannelDetails = false
                        val channel = client.getContacts().findChannel(detailsName)
                        if (channel != null) {
                            channel.copyPermissionsTo(this.contact as Channel2)
                            (this.contact as Channel2).setLimits(channel.getLimits())
                            editable = canManageChannel()
                            preloadCategories()
                        }
                        if (isAlive() && editedProfile == null) {
                            updateBusyState()
                            updateFields(true)
                            restoreState()
                        }
                        updateBusyState()
                    }
                }
                updateUserActions()
                return
            }
            58 -> {
                updatePictureActions()
                return
            }
            67 -> {
                val list = event.getData() as List<*>?
                if (list != null) {
                    // The first profile in the list that matches this entry, by
                    // user-versus-channel kind and by case-insensitive name, replaces the stored
                    // profile and ends loadingProfile.
                    for (item in list) {
                        val profile = item as Peer
                        val isChannel = this.contact is Channel2
                        val isChannelProfile = profile is ChannelSettings
                        val name = this.contact!!.getName() ?: ""
                        val profileName = profile.name ?: ""
                        if (isChannel != isChannelProfile || !name.equals(profileName, ignoreCase = true)) {
                            continue
                        }
                        val changed = this.contact!!.getStore() != profile
                        this.contact!!.updatePeer(profile)
                        loadingProfile = false
                        if (isAlive() && editedProfile == null) {
                            updatePictureFrame(false)
                            updateBusyState()
                            updateFields(true)
                            // The picture is refreshed from the large-image cache, or the profile
                            // icon for a locked contact. When the profile changed or an image was
                            // found, a missing image is next looked up through getRequestSender's
                            // cache and then falls back to the default tile.
                            var image: ReferencedResource?
                            if (this.contact!!.isLocked()) {
                                image = TileIcons.createProfileEntry(isNightMode(), this.contact)
                            } else {
                                val cache = client.getLargeImageCache()
                                image = (cache as PictureCache).sendWithHandler(this.contact!!.getStore(), accountId, this, null, null)
                            }
                            if (changed || image != null) {
                                if (image == null) {
                                    val thumbnails = client.getRequestSender()
                                    image = (thumbnails as PictureCache).sendWithHandler(this.contact!!.getStore(), accountId, null, null, null)
                                }
                                if (image == null) {
                                    image = TileIcons.createDefaultEntry(this.contact, isNightMode())
                                }
                                pictureView!!.setOnlyTileIcon(image, null)
                            }
                            image?.release()
                            updateUserActions()
                            updateContactRequestActions()
                            restoreState()
                        }
                        break
                    }
                }
                // Saved state may be waiting for this load even when no profile in the list
                // matched.
                if (isAlive() && editedProfile == null) {
                    restoreState()
                }
                return
            }
            74 -> {
                showToastText(AppState.getLanguageManager().getString("error_unknown"))
                return
            }
            85 -> {
                if (!ImageUtils.isEmpty(channelName)) {
                    val userEvent = event as ChannelUserEvent
                    val info = channelUserInfo
                    // Role changes for this user in channelName arrive as action codes in pairs
                    // that set and clear blocked, trusted, moderator, admin and gagged in turn;
                    // other codes change nothing but still refresh the buttons.
                    if (ContactNames.namesEqual(userEvent.getChannelName(), channelName) && info != null) {
                        when (userEvent.getAction()) {
                            1 -> info.setBlocked(true)
                            2 -> info.setBlocked(false)
                            3 -> info.setTrusted(true)
                            4 -> info.setTrusted(false)
                            5 -> info.setModerator(true)
                            6 -> info.setModerator(false)
                            7 -> info.setAdmin(true)
                            8 -> info.setAdmin(false)
                            9 -> info.setGagged(true)
                            10 -> info.setGagged(false)
                            else -> {
                            }
                        }
                        updateUserActions()
                        return
                    }
                }
                return
            }
            86 -> {
                if (!ImageUtils.isEmpty(channelName)) {
                    updateUserActions()
                }
                return
            }
            123 -> {
                val addonEvent = event as SessionRequest
                if (isResumed()) {
                    client.isManagedAccount()
                }
                return
            }
            124 -> {
                updateFields(false)
                return
            }
            else -> return
        }
        // Shared tail for the fall-through types: the cached role info is dropped and every action
        // group is computed again.
        channelUserInfo = null
        updateBusyState()
        updatePictureActions()
        updateAccountActions()
        updateAdminActions()
        updateUserActions()
        updateContactRequestActions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Result 24 closes this screen. Result 32 passes the child's notification_accepted value
        // to the opener and closes. Result 33 opens the main screen through AppState's launch
        // intent with changed flags.
        if (resultCode == 24) {
            finish()
        } else if (resultCode == 32) {
            val result = Intent()
            result.putExtra("notification_accepted", intent!!.getBooleanExtra("notification_accepted", false))
            setResult(32, result)
            finish()
        } else if (resultCode == 33) {
            val mainIntent = AppState.createLaunchIntent()
            mainIntent.setFlags(mainIntent.getFlags() and 0x20000.inv() or 0x4000000)
            startActivity(mainIntent)
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Sets up the screen once. It maps the "type" extra to a mode, builds contact, finds every
     * view, wires listeners, starts the loads this mode needs and runs the first round of update*
     * methods. A missing client or contact leaves the rest undone, and a missing contact also
     * finishes the screen.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        AppGlobals.logSink.info("(PROFILE) ProfileActivity opening")
        try {
            // Any failure to inflate the layout closes the screen at once.
            setContentView(R.layout.activity_profile)
        } catch (e: Throwable) {
            AppGlobals.logSink.error("(PROFILE) Can't start profile activity", e)
            finish()
            return
        }
        uiThreadId = Thread.currentThread().id
        launchIntent = Intent(intent)
        // An empty bundle is treated as no saved state, so restoreState and the
        // hidden-until-restored rules do not apply.
        savedState = if (bundle != null && !bundle.isEmpty) bundle else null
        layoutReady = false
        if (AppState.getClient() == null) {
            return
        }
        val iconColor = IconTint.DARK
        if (!initialized && launchIntent != null) {
            val client = AppState.getClient()
            if (client != null) {
                initialized = true
                val startIntent = launchIntent!!
                val type = startIntent.getStringExtra("type")
                // Example: "INVITE" gives mode 4, while a missing or unknown type gives 1.
                val requestedMode = if (!ImageUtils.isEmpty(type)) {
                    when (type) {
                        "ACCOUNT" -> 2
                        "CONTACT" -> 3
                        "INVITE" -> 4
                        "ADD" -> 5
                        "CREATE_ACCOUNT" -> 6
                        "CREATE_CHANNEL" -> 7
                        else -> 1
                    }
                } else {
                    1
                }
                this.mode = requestedMode
                val contactName = startIntent.getStringExtra("contact_name")
                val contactType = startIntent.getIntExtra("contact_type", 0)
                channelName = startIntent.getStringExtra("channel_name")
                contactSource = startIntent.getSerializableExtra("context") as ContactEvent.Source?
                if (contactSource == null) {
                    contactSource = ContactEvent.Source.UNKNOWN
                }
                lastWindowRect = null
                val runner = AppState.getUiRunner()
                val strings = AppState.getLanguageManager()
                // Opening the profile of a user whose name equals the account's display name
                // (case-insensitive) switches to the account mode 2.
                if ((mode == 3 || mode == 5) && contactType == 0
                        && client.getAccount().getDisplayName().equals(contactName, ignoreCase = true)) {
                    this.mode = 2
                }
                val existing = client.getContacts().getContactByNameAndType(contactName, contactType)
                inContacts = existing != null
                val emptyName = ""
                val drawable: Drawable?
                when (this.mode) {
                    // Modes 2 and 6 show the signed-in account as a ChatUser carrying the account
                    // profile, and are always editable. Only mode 6 gets a save icon, which makes
                    // the done button appear.
                    2, 6 -> {
                        val user = ChatUser(client.getAccount().getDisplayName())
                        this.contact = user
                        user.updatePeer(client.getAccount().getProfile() as Peer?)
                        editable = true
                        drawable = if (this.mode == 6) Icons.getDrawable("ic_save") else null
                    }
                    3 -> {
                        // An entry not in the list is built from the extras: type 0 is a user, 1 a
                        // channel, 3 a channel group, 4 an ad hoc chat. Any other type leaves
                        // contact null, which finishes the screen below.
                        if (existing == null) {
                            var profile: Peer?
                            if (contactType != 0) {
                                if (contactType != 1) {
                                    if (contactType != 3) {
                                        if (contactType == 4) {
                                            this.contact = AdhocChat(contactName, startIntent.getStringExtra("contact_full_name"))
                                        }
                                    } else {
                                        this.contact = ChannelGroup(contactName)
                                    }
                                    profile = null
                                } else {
                                    val channel = Channel2(contactName)
                                    this.contact = channel
                                    channel.setConnectRequested(false)
                                    profile = ChannelSettings.fromJsonString(startIntent.getStringExtra("contact_profile"))
                                }
                            } else {
                                this.contact = ChatUser(contactName)
                                profile = UserProfile.fromJsonString(startIntent.getStringExtra("contact_profile"))
                            }
                            if (this.contact != null) {
                                // A profile from the intent with a positive timestamp is used as
                                // is and blocks the network load; otherwise the local profile
                                // cache is asked.
                                if (profile != null && profile.getTimestamp() > 0L) {
                                    profileProvided = true
                                } else {
                                    val store = client.getProfileCache()
                                    val name = this.contact!!.getName()
                                    profile = store.getProfile(name ?: emptyName, client.getAccountId(), this.contact!!.getType())
                                }
                                if (profile != null) {
                                    this.contact!!.updatePeer(profile)
                                }
                            }
                        } else {
                            this.contact = existing.clone()
                            profileProvided = startIntent.getStringExtra("contact_profile") != null
                        }
                        if (this.contact != null) {
                            // Only a listed channel the user owns or administers is editable in
                            // mode 3.
                            editable = contactType == 1 && existing != null && canManageChannel()
                        }
                        drawable = null
                    }
                    // Invite and add views (modes 4 and 5) build only users and channels. An
                    // invited channel also keeps the password hash from the invite, which
                    // accepting sends back.
                    4, 5 -> {
                        if (this.mode == 4) {
                            notificationId = startIntent.getStringExtra("notification_id")
                        }
                        if (existing == null) {
                            var profile: Peer?
                            if (contactType != 0) {
                                if (contactType != 1) {
                                    profile = null
                                } else {
                                    val channel = Channel2(contactName)
                                    this.contact = channel
                                    channel.setPasswordHash(startIntent.getStringExtra("channel_passhash"))
                                    (this.contact as Channel2).setConnectRequested(false)
                                    profile = ChannelSettings.fromJsonString(startIntent.getStringExtra("contact_profile"))
                                }
                            } else {
                                this.contact = ChatUser(contactName)
                                profile = UserProfile.fromJsonString(startIntent.getStringExtra("contact_profile"))
                            }
                            if (this.contact != null) {
                                if (profile != null && profile.getTimestamp() > 0L) {
                                    profileProvided = true
                                } else {
                                    val store = client.getProfileCache()
                                    val name = this.contact!!.getName()
                                    profile = store.getProfile(name ?: emptyName, client.getAccountId(), this.contact!!.getType())
                                }
                                if (profile != null) {
                                    this.contact!!.updatePeer(profile)
                                }
                            }
                        } else {
                            profileProvided = startIntent.getStringExtra("contact_profile") != null
                            this.contact = existing.clone()
                        }
                        drawable = null
                    }
                    7 -> {
                        // A new empty channel with starting settings: images 1, texts 1, locations
                        // on, phone requirement 0, and anonymous listeners on unless the type is
                        // PROTECTED_PLUS.
                        val channel = Channel2("", true, true)
                        this.contact = channel
                        val profile = channel.getStore() as ChannelSettings?
                        if (profile != null) {
                            profile.setImg(1)
                            profile.setAllowTextMessages(1)
                            profile.setAllowLocations(true)
                            client.isManagedAccount()
                            profile.setRequireVerifiedPhone(0)
                            profile.setAllowAnonymousListeners(profile.getType() != ChannelType.PROTECTED_PLUS)
                        }
                        editable = true
                        drawable = Icons.getDrawable("ic_accept")
                    }
                    else -> drawable = null
                }
                val contact = this.contact
                if (contact == null) {
                    finish()
                } else {
                    // Entries that cannot load a profile are treated as provided, so no
                    // ProfilesTask is scheduled for them.
                    if (!contact.canLoadProfile()) {
                        profileProvided = true
                    }
                    this.contact!!.setInList(inContacts)
                    val isChannel = this.contact!!.getType() == ChatEntry.KIND_CHANNEL
                    val isUser = this.contact is ChatUser
                    if (isChannel) {
                        // Channel info passed in the intent fills the screen at once, but details
                        // are still requested; loadingChannelInfo stays set until event 39
                        // answers.
                        if (startIntent.getBooleanExtra("channel_info", false)) {
                            val channel = this.contact as Channel2
                            channel.setDescription(startIntent.getStringExtra("channel_about"))
                            channel.setOwner(startIntent.getStringExtra("channel_owner"))
                            channel.setSubscriberCount(startIntent.getIntExtra("channel_subscribers", 0))
                            channel.setChannelType(ChannelType.fromCode(startIntent.getIntExtra("channel_type", ChannelType.OPEN.code)))
                            channel.setPasswordProtected(startIntent.getBooleanExtra("channel_pass_protected", false))
                            val profile = this.contact!!.getStore() as ChannelSettings?
                            if (profile != null) {
                                profile.setPath(channel.getDescription())
                                profile.setType(channel.channelType)
                                profile.setHasPassword(channel.hasPassword())
                            }
                            loadingChannelInfo = true
                            client.requestChannelDetails(this.contact as Channel2)
                        } else {
                            if (mode == 3 || mode == 5 || mode == 4) {
                                loadingChannelInfo = true
                                client.requestChannelDetails(this.contact as Channel2)
                            }
                        }
                        // Moderator data is requested only for a listed channel in mode 3; event
                        // 50 clears loadingChannelDetails.
                        if (this.mode == 3 && inContacts) {
                            loadingChannelDetails = true
                            client.requestChannelModerators(this.contact!!.getName())
                        }
                        preloadCategories()
                    }
                    preloadLanguages()
                    // All views are looked up once here and released in onDestroy. Later methods
                    // check scrollView for null to detect that the screen is gone.
                    val scroll = findViewById<View>(R.id.profile_scroll) as ScrollViewEx
                    scrollView = scroll
                    warningView = scroll.findViewById(R.id.profile_warning_view)
                    collapseView = scroll.findViewById(R.id.profile_collapse)
                    collapseButton = scroll.findViewById<View>(R.id.profile_collapse_button) as TextView
                    val wrapper = scroll.findViewById<View>(R.id.profile_picture_wrapper) as ProfileFrameLayout
                    pictureWrapper = wrapper
                    pictureView = wrapper.findViewById<View>(R.id.profile_picture) as ProfileImageView
                    changePictureIcon = wrapper.findViewById<View>(R.id.profile_change_picture) as ImageView
                    shareIcon = wrapper.findViewById<View>(R.id.profile_share_channel) as ImageView
                    qrIcon = wrapper.findViewById<View>(R.id.profile_view_qr_code) as ImageView
                    reportIcon = wrapper.findViewById<View>(R.id.profile_report_profile) as ImageView
                    aboutEdit = scroll.findViewById<View>(R.id.profile_about_edit) as LabeledModeControlledEditText
                    locationEdit = scroll.findViewById<View>(R.id.profile_location_edit) as LabeledModeControlledEditText
                    websiteEdit = scroll.findViewById<View>(R.id.profile_website_edit) as LabeledModeControlledEditText
                    languagesButton = scroll.findViewById<View>(R.id.profile_languages_button) as LabeledModeControlledButton
                    val path = scroll.findViewById<View>(R.id.profile_path_layout)
                    this.pathLayout = path
                    pathEdit = path.findViewById<View>(R.id.profile_path_edit) as LabeledModeControlledEditText
                    checkPathButton = path.findViewById<View>(R.id.profile_check_path_button) as Button
                    this.nameEdit = scroll.findViewById<View>(R.id.profile_name_edit) as LabeledModeControlledEditText
                    userNameEdit = scroll.findViewById<View>(R.id.profile_user_name_edit) as LabeledModeControlledEditText
                    this.categoriesButton = scroll.findViewById<View>(R.id.profile_channel_categories_button) as LabeledModeControlledButton
                    this.votingCheck = scroll.findViewById<View>(R.id.profile_channel_voting_check) as LabeledModeControlledCompoundButton
                    verifiedEmailCheck = scroll.findViewById<View>(R.id.profile_channel_require_verified_email_check) as LabeledModeControlledCompoundButton
                    verifiedPhoneSpinner = scroll.findViewById<View>(R.id.profile_channel_require_verified_phone_spinner) as LabeledModeControlledIntSpinner
                    this.adminTalkCheck = scroll.findViewById<View>(R.id.profile_channel_allow_talking_to_admin_check) as LabeledModeControlledCompoundButton
                    this.anonymousListenersCheck = scroll.findViewById<View>(R.id.profile_channel_allow_anonymous_listeners_check) as LabeledModeControlledCompoundButton
                    channelTypeSpinner = scroll.findViewById<View>(R.id.profile_channel_type_spinner) as LabeledModeControlledIntSpinner
                    imagesSpinner = scroll.findViewById<View>(R.id.profile_channel_images_spinner) as LabeledModeControlledIntSpinner
                    locationsCheck = scroll.findViewById<View>(R.id.profile_channel_locations_check) as LabeledModeControlledCompoundButton
                    textsSpinner = scroll.findViewById<View>(R.id.profile_channel_texts_spinner) as LabeledModeControlledIntSpinner
                    userIntTimeSpinner = scroll.findViewById<View>(R.id.profile_channel_usr_int_time_spinner) as LabeledModeControlledIntSpinner
                    adminIntTimeSpinner = scroll.findViewById<View>(R.id.profile_channel_adm_int_time_spinner) as LabeledModeControlledIntSpinner
                    passwordCheck = scroll.findViewById<View>(R.id.profile_channel_password_check) as LabeledModeControlledCompoundButton
                    passwordEdit = scroll.findViewById<View>(R.id.profile_channel_password_edit) as EditText
                    this.subscribersLabel = scroll.findViewById<View>(R.id.profile_channel_subscribers_label) as TextView
                    subscribersText = scroll.findViewById<View>(R.id.profile_channel_subscribers_text) as TextView
                    ownerLabel = scroll.findViewById<View>(R.id.profile_channel_owner_label) as TextView
                    ownerText = scroll.findViewById<View>(R.id.profile_channel_owner_text) as TextView
                    memberSinceLabel = scroll.findViewById<View>(R.id.profile_user_member_since_label) as TextView
                    memberSinceText = scroll.findViewById<View>(R.id.profile_user_member_since_text) as TextView
                    doneButton = scroll.findViewById<View>(R.id.profile_done) as Button
                    userVolumeLabel = scroll.findViewById<View>(R.id.profile_user_volume_label) as TextView
                    userVolumeValue = scroll.findViewById<View>(R.id.profile_user_volume_value) as TextView
                    userVolumeSeekBar = scroll.findViewById<View>(R.id.profile_user_volume_sb) as SeekBar
                    val userActions = scroll.findViewById<View>(R.id.profile_channel_user_actions) as ViewGroup
                    userActionsLayout = userActions
                    addMuteButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_add_mute) as Button
                    removeMuteButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_rem_mute) as Button
                    addTrustButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_add_trust) as Button
                    removeTrustButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_rem_trust) as Button
                    addModeratorButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_add_moder) as Button
                    removeModeratorButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_rem_moder) as Button
                    addAdminButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_add_admin) as Button
                    removeAdminButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_rem_admin) as Button
                    val blockButtons = userActions.findViewById<View>(R.id.profile_channel_user_actions_add_block_buttons)
                    blockButtonsLayout = blockButtons
                    addBlockButton = blockButtons.findViewById<View>(R.id.profile_channel_user_actions_add_block) as Button
                    tempBlockIcon = blockButtons.findViewById<View>(R.id.profile_channel_user_actions_tmp_block) as ImageView
                    removeBlockButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_rem_block) as Button
                    val gagButtons = userActions.findViewById<View>(R.id.profile_channel_user_actions_add_gag_buttons)
                    gagButtonsLayout = gagButtons
                    addGagButton = gagButtons.findViewById<View>(R.id.profile_channel_user_actions_add_gag) as Button
                    tempGagIcon = gagButtons.findViewById<View>(R.id.profile_channel_user_actions_tmp_gag) as ImageView
                    removeGagButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_rem_gag) as Button
                    kickButton = userActions.findViewById<View>(R.id.profile_channel_user_actions_kick) as Button
                    val requestActions = findViewById<View>(R.id.profile_contact_request_actions) as ViewGroup
                    contactRequestLayout = requestActions
                    acceptButton = requestActions.findViewById<View>(R.id.profile_contact_request_actions_accept) as Button
                    declineButton = requestActions.findViewById<View>(R.id.profile_contact_request_actions_decline) as Button
                    blockContactButton = requestActions.findViewById<View>(R.id.profile_contact_request_actions_block) as Button
                    unblockContactButton = requestActions.findViewById<View>(R.id.profile_contact_request_actions_unblock) as Button
                    removeContactButton = requestActions.findViewById<View>(R.id.profile_contact_request_actions_remove) as Button
                    val adminActions = scroll.findViewById<View>(R.id.profile_channel_admin_actions) as ViewGroup
                    this.adminActionsLayout = adminActions
                    adminBlockedUsersButton = adminActions.findViewById<View>(R.id.profile_channel_admin_block) as Button
                    adminGaggedUsersButton = adminActions.findViewById<View>(R.id.profile_channel_admin_muted) as Button
                    adminTrustedUsersButton = adminActions.findViewById<View>(R.id.profile_channel_admin_trust) as Button
                    adminModeratorsButton = adminActions.findViewById<View>(R.id.profile_channel_admin_moder) as Button
                    this.adminAdminsButton = adminActions.findViewById<View>(R.id.profile_channel_admin_admin) as Button
                    adminAlertButton = adminActions.findViewById<View>(R.id.profile_channel_admin_alert) as Button
                    deleteChannelButton = scroll.findViewById<View>(R.id.profile_channel_admin_close) as Button
                    val accountActions = scroll.findViewById<View>(R.id.profile_account_actions) as ViewGroup
                    this.accountActionsLayout = accountActions
                    this.changePasswordButton = accountActions.findViewById<View>(R.id.profile_account_password) as Button
                    privateInfoButton = accountActions.findViewById<View>(R.id.profile_account_private_info) as Button
                    blockedContactsButton = accountActions.findViewById<View>(R.id.profile_account_blocked_users) as Button
                    deleteAccountButton = scroll.findViewById<View>(R.id.profile_account_delete) as Button
                    profileButtons = scroll.findViewById<View>(R.id.profile_buttons) as ViewGroup
                    // Links in the website, owner and path texts become clickable; owner and path
                    // clicks reach onSpanClick.
                    Clickify.enableLinks(websiteEdit!!.getDisplayText())
                    Clickify.enableLinks(ownerText)
                    Clickify.enableLinks(pathEdit!!.getDisplayText())
                    // Range 0..80 with the middle at 40, matching the +40 shift that updateFields
                    // applies.
                    userVolumeSeekBar!!.setMax(80)
                    userVolumeSeekBar!!.setProgress(40)
                    // One listener for all action buttons; onActionClicked tells them apart by
                    // view id.
                    val listener = View.OnClickListener { view -> onActionClicked(this, client, view) }
                    // Each group is wired only in the modes where it can appear: user actions with
                    // a channel context, request actions in modes 3 and 4, admin actions for
                    // channels, and account actions in mode 2.
                    if (!ImageUtils.isEmpty(channelName)) {
                        ViewUtils.setOnClickListenerForChildren(userActionsLayout, listener)
                        Icons.setTextDrawable(addMuteButton, "ic_mute_contact")
                        Icons.setTextDrawable(removeMuteButton, "ic_speaker_audio")
                        Icons.setTextDrawable(addTrustButton, "ic_trust_user")
                        Icons.setTextDrawable(removeTrustButton, "ic_untrust_user")
                        Icons.setTextDrawable(addModeratorButton, "ic_add_moderator")
                        Icons.setTextDrawable(removeModeratorButton, "ic_remove_moderator")
                        Icons.setTextDrawable(addAdminButton, "ic_add_administrator")
                        Icons.setTextDrawable(removeAdminButton, "ic_remove_administrator")
                        Icons.setTextDrawable(addBlockButton, "ic_block_user")
                        Icons.setTextDrawable(removeBlockButton, "ic_unblock_user")
                        Icons.setDrawable(tempBlockIcon, "ic_clock")
                        Icons.setTextDrawable(addGagButton, "ic_gag_user")
                        Icons.setTextDrawable(removeGagButton, "ic_ungag_user")
                        Icons.setDrawable(tempGagIcon, "ic_clock")
                        Icons.setTextDrawable(kickButton, "ic_kick_user")
                    }
                    if (this.mode == 4 || this.mode == 3) {
                        ViewUtils.setOnClickListenerForChildren(contactRequestLayout, listener)
                        Icons.setTextDrawable(acceptButton, "ic_accept_contact")
                        Icons.setTextDrawable(declineButton, "ic_decline_contact")
                        Icons.setTextDrawable(blockContactButton, "ic_block_user")
                        Icons.setTextDrawable(unblockContactButton, "ic_unblock_user")
                        Icons.setTextDrawable(removeContactButton, "ic_decline_contact")
                    }
                    if (this.contact!!.getType() == ChatEntry.KIND_CHANNEL) {
                        deleteChannelButton!!.setOnClickListener(listener)
                        ViewUtils.setOnClickListenerForChildren(this.adminActionsLayout, listener)
                        Icons.setTextDrawable(adminBlockedUsersButton, "ic_blocked_users")
                        Icons.setTextDrawable(adminGaggedUsersButton, "ic_gagged_users")
                        Icons.setTextDrawable(adminTrustedUsersButton, "ic_trusted_users")
                        Icons.setTextDrawable(adminModeratorsButton, "ic_moderators")
                        Icons.setTextDrawable(this.adminAdminsButton, "ic_administrators")
                        Icons.setTextDrawable(adminAlertButton, "ic_channel_alert_subscribers")
                        Icons.setTextDrawableForStyle(deleteChannelButton, "ic_delete", iconColor)
                    }
                    if (this.mode == 2) {
                        this.changePasswordButton!!.setOnClickListener(listener)
                        val passwordButton = this.changePasswordButton
                        val defaultColor = IconTint.DEFAULT
                        Icons.setTextDrawableForStyle(passwordButton, "ic_change_password", defaultColor)
                        privateInfoButton!!.setOnClickListener(listener)
                        Icons.setTextDrawableForStyle(privateInfoButton, "ic_locked", defaultColor)
                        blockedContactsButton!!.setOnClickListener(listener)
                        Icons.setTextDrawableForStyle(blockedContactsButton, "ic_blocked_users", defaultColor)
                        deleteAccountButton!!.setOnClickListener(listener)
                        Icons.setTextDrawableForStyle(deleteAccountButton, "ic_delete", iconColor)
                    }
                    // The name field gets a different input type when creating a channel than in
                    // every other mode.
                    if (this.mode == 7) {
                        this.nameEdit!!.getInputView().setInputType(540673)
                    } else {
                        this.nameEdit!!.getInputView().setInputType(524289)
                    }
                    // Each widget gets its own listener object. The check and spinner listeners
                    // write into editedProfile through the companion handlers, which skip changes
                    // made while updatingFields is set.
                    userVolumeSeekBar!!.setOnSeekBarChangeListener(VolumeSeekListener(this, strings, client))
                    scrollView!!.setEvents(ProfileScrollListener(this))
                    pathEdit!!.getInputView().addTextChangedListener(ProfilePathWatcher(this))
                    checkPathButton!!.setOnClickListener(ContactActionClickListener(this, strings, 1))
                    languagesButton!!.setOnClickListener(ListItemClickListener2(this, 1))
                    this.categoriesButton!!.setOnClickListener(ProfileClickListener(this))
                    channelTypeSpinner!!.getInputView().setOnItemSelectedListener(ProtectionSpinnerListener(this))
                    imagesSpinner!!.getInputView().setOnItemSelectedListener(ProfileImagesSpinnerListener(this))
                    textsSpinner!!.getInputView().setOnItemSelectedListener(ProfileOptionSelectedListener(this))
                    locationsCheck!!.getInputView().setOnCheckedChangeListener(ProfileOrPttCheckListener(this, 0))
                    adminIntTimeSpinner!!.getInputView().setOnItemSelectedListener(ProfileOptionChangedListener(this))
                    userIntTimeSpinner!!.getInputView().setOnItemSelectedListener(ProfileItemSelectedListener(this))
                    this.votingCheck!!.getInputView().setOnCheckedChangeListener(ToggleCheckedListener(this, 0))
                    verifiedEmailCheck!!.getInputView().setOnCheckedChangeListener(ProfileVerifiedEmailListener(this))
                    verifiedPhoneSpinner!!.getInputView().setOnItemSelectedListener(ProfileSpinnerListener(this))
                    this.adminTalkCheck!!.getInputView().setOnCheckedChangeListener(ToggleListener(this, 0))
                    this.anonymousListenersCheck!!.getInputView().setOnCheckedChangeListener(ProfileCheckedListener(this))
                    passwordCheck!!.getInputView().setOnCheckedChangeListener(ProfileSwitchListener(this))
                    // Both flags start false; setEditing and onPasswordFocusChanged use them as
                    // described at the field's uses.
                    passwordEdit!!.setTag(booleanArrayOf(false, false))
                    passwordEdit!!.setOnFocusChangeListener(ProfileFocusListener(this))
                    passwordEdit!!.addTextChangedListener(ProfileTextWatcher(this))
                    this.nameEdit!!.getInputView().addTextChangedListener(ProfileNameWatcher(this))
                    Icons.setDrawable(changePictureIcon, "ic_camera")
                    changePictureIcon!!.setOnClickListener(OnboardingActionClickListener(this, 4))
                    Icons.setDrawable(shareIcon, "ic_share")
                    shareIcon!!.setOnClickListener(ClickDispatcher3(this, 2))
                    Icons.setDrawable(qrIcon, "ic_qrcode")
                    qrIcon!!.setOnClickListener(ImportUsersClickListener(this, 3))
                    Icons.setDrawableForStyle(reportIcon, "ic_flag", IconTint.RED)
                    reportIcon!!.setOnClickListener(MultiActionClickListener(this, 3))
                    collapseButton!!.setOnClickListener(ClickDispatcher2(this, 1))
                    this.anonymousListenersCheck!!.setInfoButtonImage("ic_info", IconTint.BLUE)
                    this.anonymousListenersCheck!!.setInfoButtonClickListener(ButtonClickDispatcher(this, 2))

                    // Only modes that chose an icon above (6 and 7) get a working done button.
                    hasDoneButton = false
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                        doneButton!!.setCompoundDrawables(drawable, null, null, null)
                        doneButton!!.setOnClickListener(ClickDispatcher5(this, 4))
                        hasDoneButton = true
                    }
                    // The profile is loaded from the network unless creating or already provided,
                    // and only when the entry has no profile, is a channel with a status other
                    // than 2, or is a user without a full profile. onProfileLoaded or event 67
                    // clears loadingProfile.
                    if (this.mode != 6 && this.mode != 7 && !ImageUtils.isEmpty(this.contact!!.getName()) && !profileProvided
                            && (!this.contact!!.hasProfile() || isChannel && this.contact!!.getStatus() != 2 || isUser && !this.contact!!.hasFullProfile())) {
                        loadingProfile = true
                        ProfilesTask(client, this.contact!!.getName(), this.contact!!.getType()).schedule(runner, Runnable { onProfileLoaded(this) })
                    }
                    if (this.contact != null) {
                        val pictureClient = ClientHolder.client
                        val accountId = pictureClient.getAccountId()
                        if (this.mode == 6) {
                            val name = this.contact!!.getName()
                            if (name != null) {
                                val thumbnails = pictureClient.getRequestSender()
                                val thumbnailType = this.contact!!.getType()
                                (thumbnails as PictureCache).reportError(name, accountId, thumbnailType)
                                val images = pictureClient.getLargeImageCache()
                                val imageType = this.contact!!.getType()
                                (images as PictureCache).reportError(name, accountId, imageType)
                            }
                        }
                        // Existing entries get the avatar binding with this activity as load
                        // callback; the create modes bind a plain image.
                        if (this.mode != 6 && this.mode != 7) {
                            ContactViews.bindContactAvatar(this.contact!!, pictureView!!, isNightMode(), this)
                        } else {
                            ContactViews.bindContactImage(this.contact!!, pictureView!!, isNightMode())
                        }
                    }
                    // Role info is loaded only for user contacts. Modes 6 and 7 open directly in
                    // edit mode.
                    if (this.mode != 6 && this.mode != 7) {
                        if (contactType == 0) {
                            loadUserInfo()
                        }
                    } else {
                        setEditing(true, false)
                    }
                    updateCollapse()
                    updateTexts()
                    updateBusyState()
                    updatePictureActions()
                    updateUserActions()
                    updateContactRequestActions()
                    updatePictureFrame(true)
                    // Registered so picked images reach this screen; onDestroy removes the
                    // registration.
                    ProfileImageRegistry.addListener(this)
                    // Loading phone info early for channel creation lets the save skip that step
                    // later.
                    if (this.mode == 7 && phoneNumber == null) {
                        loadPhoneInfo(null, null)
                    }
                    // Add-on buttons go to the top of the account actions in registry order, with
                    // the highlighted layout for add-ons marked visible. Each holder keeps its
                    // listener for onDestroy.
                    if (this.mode == 2) {
                        val list: List<AddOn> = AppState.getAddOnRegistry().getAddOnsByType(AddOnType.ProfileButton)
                        for (index in list.indices) {
                            val addon = list[index]
                            val addonListener = ProfileRefreshCallback(this)
                            addon.addListener(addonListener)
                            val view = LayoutInflater.from(this)
                                    .inflate(if (addon.isVisible) R.layout.profile_addon_highlighted_view
                                    else R.layout.profile_addon_view, null)
                            this.accountActionsLayout!!.addView(view, index)
                            val addonIntent = addon.launchIntent
                            val button = view.findViewById<View>(R.id.button) as Button
                            button.setOnClickListener(ProfileIntentClickListener(this, addonIntent))
                            Icons.setTextDrawableForStyle(button, addon.key, iconColor)
                            addonButtons.add(AddOnButtonHolder(view, button, addon, addonListener))
                        }
                        updateAddonButtons()
                    }
                    updateLayout()
                    if (this.mode == 7) {
                        // Focus on the channel name is posted 200 ms later.
                        AppState.getUiRunner().postDelayed(Runnable { focusName(this) }, 200)
                    }
                }
            }
        }
    }

    /**
     * Releases the picture tiles, the scroll listener, every view reference and the add-on and
     * registry listeners. Posted tasks that check scrollView or collapseButton for null then do
     * nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppGlobals.logSink.info("(PROFILE) ProfileActivity destroyed")
        ClientHolder.client.getNotifier().cancel(24)
        val view = pictureView
        if (view != null) {
            view.clearTiles()
            pictureView = null
        }
        val scroll = scrollView
        if (scroll != null) {
            scroll.setEvents(null)
            scrollView = null
        }
        collapseView = null
        collapseButton = null
        pictureWrapper = null
        changePictureIcon = null
        shareIcon = null
        qrIcon = null
        reportIcon = null
        warningView = null
        aboutEdit = null
        locationEdit = null
        websiteEdit = null
        pathEdit = null
        languagesButton = null
        pathLayout = null
        checkPathButton = null
        nameEdit = null
        userNameEdit = null
        categoriesButton = null
        votingCheck = null
        verifiedEmailCheck = null
        verifiedPhoneSpinner = null
        adminTalkCheck = null
        if (anonymousListenersCheck != null) {
            anonymousListenersCheck = null
        }
        channelTypeSpinner = null
        adminIntTimeSpinner = null
        userIntTimeSpinner = null
        imagesSpinner = null
        textsSpinner = null
        locationsCheck = null
        passwordCheck = null
        passwordEdit = null
        subscribersLabel = null
        subscribersText = null
        ownerLabel = null
        ownerText = null
        memberSinceLabel = null
        memberSinceText = null
        userVolumeLabel = null
        userVolumeSeekBar = null
        userVolumeValue = null
        doneButton = null
        userActionsLayout = null
        addMuteButton = null
        removeMuteButton = null
        addTrustButton = null
        removeTrustButton = null
        addModeratorButton = null
        removeModeratorButton = null
        addAdminButton = null
        removeAdminButton = null
        blockButtonsLayout = null
        addBlockButton = null
        removeBlockButton = null
        tempBlockIcon = null
        gagButtonsLayout = null
        addGagButton = null
        removeGagButton = null
        tempGagIcon = null
        kickButton = null
        contactRequestLayout = null
        acceptButton = null
        declineButton = null
        blockContactButton = null
        unblockContactButton = null
        removeContactButton = null
        adminActionsLayout = null
        adminBlockedUsersButton = null
        adminGaggedUsersButton = null
        adminTrustedUsersButton = null
        adminModeratorsButton = null
        adminAdminsButton = null
        adminAlertButton = null
        deleteChannelButton = null
        accountActionsLayout = null
        changePasswordButton = null
        privateInfoButton = null
        blockedContactsButton = null
        deleteAccountButton = null
        profileButtons = null
        ProfileImageRegistry.removeListener(this)
        for (addonButton in addonButtons) {
            addonButton.addOn.removeListener(addonButton.listener)
        }
        addonButtons.clear()
        ViewUtils.releaseActivity(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back while editing: mode 6 asks before discarding real changes and closes directly
        // otherwise; the other modes leave edit mode. The key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && editedProfile != null) {
            if (mode == 6) {
                if (hasChanges()) {
                    confirmDiscard()
                } else {
                    finish()
                }
            } else {
                setEditing(false, false)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Home behaves like back but closes the screen when not editing. Edit enters edit mode. Apply,
     * save and create fall through to setEditing(false, true) at the end. Ids that are not handled
     * return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        var added = false
        if (itemId == android.R.id.home) {
            if (editedProfile != null) {
                if (this.mode == 6) {
                    if (hasChanges()) {
                        confirmDiscard()
                    } else {
                        finish()
                    }
                } else {
                    setEditing(false, false)
                }
            } else {
                finish()
            }
            return true
        }
        if (itemId == R.id.menu_edit) {
            setEditing(true, false)
            return true
        }
        if (itemId != R.id.menu_apply && itemId != R.id.menu_save && itemId != R.id.menu_create) {
            if (itemId == R.id.menu_add) {
                // Add works only in modes 3 and 5. It adds a user or a channel by name with
                // contactSource and, when something was added, opens the main screen.
                if (mode == 5 || mode == 3) {
                    val client = ClientHolder.client
                    if (!client.isSignedIn()) {
                        showToastText(AppState.getLanguageManager().getString("error_not_signed_in"))
                    } else {
                        val name = contact!!.getName()
                        if (!ImageUtils.isEmpty(name)) {
                            val type = contact!!.getType()
                            if (type == ChatEntry.KIND_USER) {
                                client.addContact(name, false, contactSource)
                                added = true
                            } else if (type == ChatEntry.KIND_CHANNEL) {
                                client.addChannel(name, "", false, contactSource)
                                added = true
                            }
                        }
                        if (added) {
                            val intent = AppState.createLaunchIntent()
                            intent.setFlags(intent.getFlags() and 0x20000.inv() or 0x4000000)
                            startActivity(intent)
                        }
                    }
                }
                return true
            }
            if (itemId == R.id.menu_send_message) {
                // Result 12 closes the screens under this one before the talk screen opens.
                resetNavigation()
                dismissDialogs()
                finish()
                MainActivity.openTalkScreen(contact!!.getId(), null, null, ScreenId.Profile)
                return true
            }
            if (itemId == R.id.menu_connect_channel) {
                if (contact!!.getType() == ChatEntry.KIND_CHANNEL) {
                    val name = contact!!.getName()
                    ClientHolder.client.connectChannel(name, false)
                }
                return true
            }
            if (itemId == R.id.menu_disconnect_channel) {
                if (contact!!.getType() == ChatEntry.KIND_CHANNEL) {
                    ClientHolder.client.disconnectChannel(contact as Channel2, false)
                }
                return true
            }
            if (itemId == R.id.menu_show_history) {
                // History is shown through a broadcast to the main screen, and this screen and its
                // openers close.
                sendBroadcast(MainActivity.historyIntent(contact!!.getId()))
                resetNavigation()
                dismissDialogs()
                finish()
                return true
            }
            return false
        }
        setEditing(false, true)
        return true
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            KeyboardUtils.hideKeyboard(this)
        }
    }

    /**
     * Cleared and rebuilt on every invalidate, which updateBusyState triggers. order rises with
     * each item added so items keep their sequence. Nothing is added before onCreate has set up
     * contact.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        if (contact != null && initialized) {
            val client = AppState.getClient()
            val config = AppGlobals.config
            val available = !(contact!!.getType() == ChatEntry.KIND_CHANNEL && (loadingChannelInfo || (contact as Channel2).isRemoved()))
            val canEdit = canEdit()
            val editing = editedProfile != null
            val status = contact!!.getStatus()
            val type = contact!!.getType()
            val showContactItems = contact!!.isVisible() && (mode == 3 || mode == 5)
            val hasHistory = inContacts || client != null && client.getRecents().findContact(contact!!.getId()) != null
            val channelLocked = client != null && client.isChannelLocked()
            // canAdd is true when the matching restrict...Entry flag for the entry kind is set in
            // config.
            val canAdd = type == ChatEntry.KIND_CHANNEL && config.restrictAddChannelsEntry().value
                    || type == ChatEntry.KIND_USER && config.restrictAddContactsEntry().value
            val strings = AppState.getLanguageManager()
            var order: Int
            if (available && canEdit && editable && !editing && !loadingProfile && !loadingChannelInfo && !saving) {
                val item = menu.add(0, R.id.menu_edit, 0, strings.getString("menu_edit"))
                item.setShowAsAction(2)
                addAppBarButton(item, false, "ic_edit")
                order = 1
            } else {
                order = 0
            }
            if (available && canEdit && canAdd) {
                if ((mode == 5 || mode == 3) && !loadingProfile && !inContacts) {
                    val item = menu.add(0, R.id.menu_add, order, strings.getString("button_add"))
                    item.setShowAsAction(6)
                    addAppBarButton(item, true, "ic_add")
                    order++
                }
            }
            // Connect, disconnect and the disabled rotating "connecting" item depend on the
            // channel status (0, 2 or 6) and appear only for listed channels in modes 3 and 5
            // while the channel is not locked.
            if (canEdit && !editing && inContacts && showContactItems && status == 0 && type == ChatEntry.KIND_CHANNEL && !channelLocked) {
                val item = menu.add(0, R.id.menu_connect_channel, order, strings.getString("menu_connect_channel"))
                item.setShowAsAction(2)
                addAppBarButton(item, false, "ic_connect_channel")
                order++
            }
            if (canEdit && !editing && inContacts && showContactItems && status == 2 && type == ChatEntry.KIND_CHANNEL && !channelLocked) {
                val item = menu.add(0, R.id.menu_disconnect_channel, order, strings.getString("menu_disconnect_channel"))
                item.setShowAsAction(2)
                addActionBarButton(item, false, true, "ic_connect_channel", IconTint.GREEN, null)
                order++
            }
            if (canEdit && !editing && inContacts && showContactItems && status == 6 && type == ChatEntry.KIND_CHANNEL && !channelLocked) {
                val next = order + 1
                val item = menu.add(0, R.id.menu_connecting_channel, order, strings.getString("status_channel_connecting"))
                if (connectingIcon == null) {
                    val drawable = Icons.getDrawable("ic_connecting_channel")
                    if (drawable != null) {
                        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                        connectingIcon = RotatingDrawable(drawable)
                    }
                }
                item.setIcon(connectingIcon)
                item.setShowAsAction(2)
                item.setEnabled(false)
                addActionBarButton(item, false, false, null, IconTint.APPBAR, null)
                order = next
            }
            // History is offered for entries not in contacts that still appear in recents, except
            // on the account screen.
            if (!editing && !inContacts && hasHistory && this.mode != 2) {
                val item = menu.add(0, R.id.menu_show_history, order, strings.getString("menu_show_history"))
                item.setShowAsAction(2)
                addAppBarButton(item, false, "ic_history")
                order++
            }
            if (canEdit && !editing && inContacts && showContactItems) {
                val item = menu.add(0, R.id.menu_send_message, order, strings.getString("menu_send_message"))
                item.setShowAsAction(2)
                addAppBarButton(item, false, "ic_microphone")
                order++
            }
            // Apply is the save item for existing profiles. Mode 6 gets menu_save below instead,
            // and mode 7 relies on the done button.
            if (available && editable && editing && !loadingProfile && !loadingChannelInfo && !saving) {
                if (mode != 6 && mode != 7) {
                    val item = menu.add(0, R.id.menu_apply, order, strings.getString("menu_save"))
                    item.setShowAsAction(6)
                    addAppBarButton(item, true, "ic_save")
                    order++
                }
            }
            if (available && editable && editing && !loadingProfile && !loadingChannelInfo && !saving && this.mode == 6) {
                val item = menu.add(0, R.id.menu_save, order, strings.getString("menu_save"))
                item.setShowAsAction(6)
                addAppBarButton(item, true, "ic_save")
            }
            return true
        }
        return true
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        // In modes 6 and 7 the saved state is applied here instead of waiting for a load event.
        if (mode == 7 || mode == 6) {
            restoreState()
            updateTexts()
        }
    }

    override fun onResume() {
        super.onResume()
        val gaPath = intent.getStringExtra("ga_path")
        // Screen tracking uses the "ga_path" extra or "/Profile". The entry name is added only for
        // channels and ad hoc chats, and never when creating a channel.
        val path = if (ImageUtils.isEmpty(gaPath)) "/Profile" else gaPath
        val contact = this.contact
        val name = if (contact != null && mode != 7 && (contact.getType() == ChatEntry.KIND_CHANNEL || this.contact!!.getType() == ChatEntry.KIND_ADHOC)) this.contact!!.getName() else null
        refreshChannelUsers()
        AppServices.getLogger().trackScreen(path, name)
    }

    /**
     * Saves the scroll position and, for editable screens, every edited value under the keys
     * restoreState reads. State that was never applied is copied through unchanged and dropped
     * here.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        val state = this.savedState
        if (state != null) {
            bundle.putAll(state)
            this.savedState = null
            return
        }
        val view: View = scrollView ?: return
        bundle.putInt("scrollPosition", view.scrollY)
        if (!editable) {
            return
        }
        bundle.putBoolean("edit", true)
        bundle.putBoolean("editingProfile", this.editedProfile != null)
        bundle.putCharSequence("editName", userNameEdit!!.text)
        bundle.putCharSequence("editSeldezoName", nameEdit!!.text)
        bundle.putCharSequence(if (contact!!.getType() == ChatEntry.KIND_USER) "aboutMe" else "channelDescription", aboutEdit!!.text)
        bundle.putCharSequence("location", locationEdit!!.text)
        bundle.putCharSequence("website", websiteEdit!!.text)
        val edited = this.editedProfile
        if (edited != null) {
            bundle.putStringArray("languages", edited.getTags())
        }
        val channelProfile = this.editedProfile
        if (channelProfile is ChannelSettings) {
            bundle.putInt("type", channelProfile.getType().code)
            bundle.putStringArray("categories", channelProfile.getCategories())
            bundle.putInt("channelImages", channelProfile.getImg())
            bundle.putInt("channelTexts", channelProfile.getAllowTextMessages())
            bundle.putInt("userInterruptTime", channelProfile.getUserInterruptTime())
            bundle.putInt("adminInterruptTime", channelProfile.getAdminInterruptTime())
            bundle.putInt("extraPhoneVerification", channelProfile.getRequireVerifiedPhone())
        }
        bundle.putBoolean("requirePasswordChecked", passwordCheck!!.checkedValue)
        bundle.putCharSequence("channelPassword", passwordEdit!!.text.toString())
        bundle.putCharSequence("path", pathEdit!!.text)
        bundle.putBoolean("allowVotingChecked", votingCheck!!.checkedValue)
        bundle.putBoolean("requireVerifiedEmailChecked", verifiedEmailCheck!!.checkedValue)
        bundle.putBoolean("allowUsersToTalkToAdminsChecked", adminTalkCheck!!.checkedValue)
        bundle.putBoolean("allowAnonymousListenersChecked", anonymousListenersCheck!!.checkedValue)
        bundle.putBoolean("locationsChecked", locationsCheck!!.checkedValue)
        // True when both picture arrays are present, or when the view has tiles and the picture
        // was not deleted. Example: no new bytes, tiles shown, nothing deleted gives true with
        // null arrays, which restoreState then leaves alone.
        bundle.putBoolean("hasProfilePicture",
                !((largeImageBytes == null || smallImageBytes == null) && (!pictureView!!.hasTiles() || pictureDeleted)))
        bundle.putByteArray("largeImageBytes", largeImageBytes)
        bundle.putByteArray("smallImageBytes", smallImageBytes)
        bundle.putBoolean("expanded", descriptionExpanded)
        bundle.putString("phone", phoneNumber)
        bundle.putBoolean("phoneVerified", phoneVerified)
    }

    /**
     * Owner link opens the owner's profile; the path link starts a share.
     */
    override fun onSpanClick(text: String, view: View) {
        if (view === ownerText) {
            val contact = this.contact
            if (contact is Channel2) {
                MainActivity.openUserProfile(this, contact.getOwner(), 0)
            }
        } else if (view === pathEdit!!.getDisplayText()) {
            shareChannel()
        }
    }

    override fun onProfileUpdated(source: Any?, name: String?, type: Int, profile: Peer) {}

    override fun onProfileError(source: Any?, name: String?, type: Int) {}

    /**
     * Portrait and landscape change whether the picture frame toggles on click.
     */
    override fun onOrientationChanged2() {
        updatePictureFrame(false)
    }

    /**
     * Picked pictures arrive here as large and small byte arrays.
     */
    override fun setTarget(largeImage: ByteArray, smallImage: ByteArray) {
        setNewImage(largeImage, smallImage)
    }

    override fun onFailed(source: Any?, index: Int, key: String) {}

    /**
     * Items are added in onPrepareOptionsMenu, which clears and rebuilds the menu each time.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Something that acts for a profile screen (the shared ActionRunnable refreshes it).
     */
    interface Listener {
        fun getActivity(): ProfileActivity
    }

    /**
     * The profile screen that a finished save closes with result 22 (ActionRunnable3's kind 0).
     */
    class ResultHandler(@JvmField val activity: ProfileActivity)

    /**
     * Static entry points used by listener classes and posted runnables, which all receive the
     * activity. Helpers that may run late check isAlive or a view reference first.
     */
    companion object {
        const val STATE_DEFAULT = 0
        /**
         * Read by the screen's listeners and dispatchers (the value is not used).
         */
        const val LAYOUT_FLAGS = 0
        const val REQUEST_CODE = 0

        /*
         * The screen's posted steps under the names the shared dispatchers call them by.
         */
        @JvmStatic
        fun collapseDescription(activity: ProfileActivity) = hideCollapsed(activity)

        @JvmStatic
        fun scrollToDescription(activity: ProfileActivity) = scrollToCollapse(activity)

        @JvmStatic
        fun refreshChannelStatusNow(activity: ProfileActivity) = requestChannelUsers(activity)

        @JvmStatic
        fun updateProfile(activity: ProfileActivity) = refreshAllFields(activity)

        @JvmStatic
        fun refreshLayoutState(activity: ProfileActivity) = applyLayout(activity)

        @JvmStatic
        fun refreshAfterLoad(activity: ProfileActivity) = refreshAllFields(activity)

        @JvmStatic
        fun reloadProfile(activity: ProfileActivity) = reloadUserInfo(activity)

        @JvmStatic
        fun refreshIfVisible(activity: ProfileActivity) = updateFieldsIfShown(activity)

        @JvmStatic
        fun updateLayoutState(activity: ProfileActivity) = relayout(activity)

        @JvmStatic
        fun onPasswordError(activity: ProfileActivity, code: Int) = onDeleteAccountFailed(activity, code)

        @JvmStatic
        fun refreshTitle(activity: ProfileActivity) = activity.refreshTexts()

        @JvmStatic
        fun refreshButtons(activity: ProfileActivity) = activity.updateAddonButtons()

        @JvmStatic
        fun refreshStatus(activity: ProfileActivity) = activity.updateBusyState()

        /**
         * The picture changed in this edit: deleted, or replaced by a picked one.
         */
        @JvmStatic
        fun hasNewImage(activity: ProfileActivity): Boolean = activity.pictureDeleted || activity.largeImageBytes != null
        /**
         * The option sources are held once per process and shared by every instance of this
         * screen.
         */
        private val languageOptions = LanguageFormatter()
        private val categoryOptions = CategoryFormatter()
        private val channelTypeOptions = ChannelTypeOptions()
        private val interruptTimeOptions = TimeOptions()
        private val imagesOptions = ChannelImagesOptions()
        private val textsOptions = YesNoOptions()
        private val phoneVerificationOptions = VerifiedPhoneOptions()

        /**
         * Called after phone verification so the pending save can run again with phoneVerified
         * set.
         */
        @JvmStatic
        fun onPhoneVerifiedSave(activity: ProfileActivity) {
            if (activity.isAlive()) {
                activity.phoneVerified = true
                activity.setEditing(false, true)
            }
        }

        /**
         * Does nothing once loadingProfile is false, e.g. when event 67 already took the result.
         */
        @JvmStatic
        fun onProfileLoaded(activity: ProfileActivity) {
            if (activity.loadingProfile) {
                activity.loadingProfile = false
                if (activity.isAlive()) {
                    activity.updatePictureFrame(false)
                    activity.updateBusyState()
                    activity.updateFields(true)
                    activity.updateUserActions()
                    activity.updateContactRequestActions()
                }
            }
        }

        /**
         * Scrolls so the toggle button sits at the top, only while the description block is
         * expanded.
         */
        @JvmStatic
        fun scrollToCollapse(activity: ProfileActivity) {
            if (activity.collapseButton != null && activity.collapseView!!.getVisibility() == View.VISIBLE) {
                activity.scrollView!!.smoothScrollTo(0, activity.collapseButton!!.top)
            }
        }

        /**
         * Loads categories and then opens the choice dialog through onCategoriesLoaded; only while
         * editing a channel.
         */
        @JvmStatic
        fun onCategoriesClicked(activity: ProfileActivity) {
            if (activity.editedProfile is ChannelSettings) {
                CategoryFormatter.loadThenRun(ContextActionRunnable(activity, 1), Runnable { onCategoriesLoaded(activity) })
            }
        }

        @JvmStatic
        fun refreshFields(activity: ProfileActivity) {
            if (activity.isAlive() && activity.scrollView != null) {
                activity.updateFields(false)
            }
        }

        /**
         * The picture becomes a square of the smallest of the design size and the scroll view's
         * width and height. Example: a 300 px design size in a 640x280 view gives 280. Action
         * layouts are capped at the smaller of that size and the app's maximum content width.
         */
        @JvmStatic
        fun applyLayout(activity: ProfileActivity) {
            if (activity.isAlive()) {
                val layoutParams = activity.pictureWrapper!!.layoutParams
                if (layoutParams != null) {
                    val size = Math.min(UiUtils.getDimensionPixelSize(R.dimen.profile_picture_size),
                            Math.min(activity.scrollView!!.width, activity.scrollView!!.height))
                    layoutParams.width = size
                    layoutParams.height = size
                    val width = Math.min(size, SeldezoActivity.maxContentWidth())
                    ViewUtils.setMaxWidth(activity.userActionsLayout, width)
                    ViewUtils.setMaxWidth(activity.contactRequestLayout, width)
                    ViewUtils.setMaxWidth(activity.adminActionsLayout, width)
                    ViewUtils.setMaxWidth(activity.accountActionsLayout, width)
                    ViewUtils.setMaxWidth(activity.profileButtons, width)
                }
                activity.pictureWrapper!!.requestLayout()
                activity.scrollView!!.requestLayout()
                activity.layoutReady = true
                // With saved state still pending, restoreScroll shows the view after scrolling, so
                // the user does not see it at the wrong position.
                if (activity.savedState == null) {
                    val view: View? = activity.scrollView
                    view?.setVisibility(View.VISIBLE)
                }
            }
        }

        /**
         * Like every check handler here, it is ignored during binding and acts only while editing
         * a channel.
         */
        @JvmStatic
        fun onLocationsChecked(activity: ProfileActivity, checked: Boolean) {
            if (!activity.updatingFields) {
                val edited = activity.editedProfile
                if (edited is ChannelSettings) {
                    edited.setAllowLocations(checked)
                }
            }
        }

        /**
         * Opens the language picker once names have loaded, only while editing and not saving.
         * Selected codes missing from the known list come first, then every known code in
         * display-name order. Example: known [de, en, fr], selected [en, xx] gives [xx, de, en,
         * fr] with en and xx checked.
         */
        @JvmStatic
        fun onLanguagesLoaded(activity: ProfileActivity) {
            if (activity.isAlive()) {
                if ("profile_languages_loading" == activity.progressKey) {
                    activity.hideProgress()
                }
                var channelMode = false
                activity.updateFields(false)
                if (activity.editedProfile != null && !activity.saving) {
                    val strings = AppState.getLanguageManager()
                    val list: MutableList<ContactLanguageCache.Language> = LanguageFormatter.getLanguages()
                    val selected = LanguageFormatter.sortLanguages(activity.editedProfile!!.getTags())
                    Collections.sort(list, ContactLanguageCache.Language.byDisplayNameComparator())
                    var unknown: SortedObjectList? = null
                    if (selected != null) {
                        for (language in selected) {
                            var index = 0
                            var found = false
                            while (index < list.size && !found) {
                                found = list[index].matchesCode(language)
                                index++
                            }
                            if (!found) {
                                if (unknown == null) {
                                    unknown = ArrayList2()
                                }
                                unknown.add(language)
                            }
                        }
                    }
                    val unknownCount = unknown?.size ?: 0
                    // The array is sized for unknown plus known codes, so every slot is filled, as
                    // showChoiceDialog requires.
                    val entries = arrayOfNulls<String>(list.size + unknownCount)
                    var position: Int
                    if (unknown != null) {
                        var index = 0
                        position = 0
                        while (index < unknown.size) {
                            entries[position] = unknown.get(index) as String
                            index++
                            position++
                        }
                    } else {
                        position = 0
                    }
                    var index = 0
                    while (index < list.size) {
                        entries[position] = list[index].getCode()
                        index++
                        position++
                    }
                    val contact = activity.contact
                    if (contact != null && contact.getType() != ChatEntry.KIND_USER) {
                        channelMode = true
                    }
                    // Non-user entries get flag 2 and the channel title, users flag 3 and the
                    // personal title.
                    activity.showChoiceDialog(entries, selected, if (channelMode) 2 else 3,
                            strings.getString(if (channelMode) "profile_channel_languages_title" else "profile_languages_title"),
                            ProfileSettingsCallback(activity))
                }
            }
        }

        /**
         * Loads language names first; the picker opens only while editing.
         */
        @JvmStatic
        fun onLanguagesClicked(activity: ProfileActivity) {
            if (activity.editedProfile != null) {
                LanguageFormatter.loadThenRun(ActivityActionRunnable2(activity, 2), Runnable { onLanguagesLoaded(activity) })
            }
        }

        /**
         * Ends the screen after a successful save in modes 6 and 7: it hides progress, sets result
         * 12 and closes.
         */
        @JvmStatic
        fun closeToMain(activity: ProfileActivity) {
            if (activity.isAlive()) {
                activity.hideProgress()
                activity.resetNavigation()
                // A channel just created, under the channel categories survey: the questionnaire
                // answers the screen that opened this one (result 49, the channel by name).
                if (activity.mode == 7 && FeatureFlags.getInstance().isChannelCategoriesSurveyEnabled) {
                    activity.startActivity(Intent(activity, ConsumerChannelQuestionnaireActivity::class.java)
                            .putExtra("channelName", activity.contact!!.getName()).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                }
                activity.dismissDialogs()
                activity.finish()
            }
        }

        /**
         * Scrolls once the screen is still open. The view is shown only when applyLayout has
         * already run and no saved state remains.
         */
        @JvmStatic
        fun restoreScroll(activity: ProfileActivity, position: Int) {
            if (activity.isAlive() && !activity.isFinishing) {
                val view: View? = activity.scrollView
                if (view != null) {
                    view.scrollTo(0, position)
                    if (activity.layoutReady && activity.savedState == null) {
                        val scroll: View? = activity.scrollView
                        scroll?.setVisibility(View.VISIBLE)
                    }
                }
            }
        }

        /**
         * Finishes a collapse 250 ms after the scroll started. It does nothing once the views are
         * released or the block is already gone.
         */
        @JvmStatic
        fun hideCollapsed(activity: ProfileActivity) {
            if (activity.collapseButton != null && activity.collapseView!!.getVisibility() != View.GONE) {
                activity.collapseView!!.setVisibility(View.GONE)
                activity.updateCollapseText()
            }
        }

        /**
         * Removes the deleted channel from the contacts list and closes the screen.
         */
        @JvmStatic
        fun onChannelDeleted(activity: ProfileActivity) {
            activity.hideProgress()
            ClientHolder.client.getContacts().removeEntry(activity.contact)
            activity.finish()
        }

        /**
         * Retry for loadUserInfo; it stops once onDestroy has cleared scrollView.
         */
        @JvmStatic
        fun reloadUserInfo(activity: ProfileActivity) {
            if (activity.scrollView != null) {
                activity.loadUserInfo()
                activity.updateBusyState()
            }
        }

        /**
         * Stores the loaded role info and ends loadingUserInfo, then refreshes the dependent
         * buttons.
         */
        @JvmStatic
        fun onUserInfoLoaded(activity: ProfileActivity, info: BlockedUsersRequest.BlockedUser) {
            if (activity.scrollView != null) {
                activity.channelUserInfo = info
                activity.loadingUserInfo = false
                activity.updateUserActions()
                activity.updateBusyState()
                activity.updatePictureActions()
            }
        }

        /**
         * Leaves edit mode and binds the fields from the stored profile again.
         */
        @JvmStatic
        fun onEditCancelled(activity: ProfileActivity) {
            activity.stopEditing()
            activity.updateBusyState()
            activity.updateFields(true)
        }

        @JvmStatic
        fun focusName(activity: ProfileActivity) {
            val view: View? = activity.nameEdit
            view?.requestFocus()
        }

        /**
         * Deletes the channel in the background when online, showing progress; one runnable
         * reports failure, the other removes the channel and closes the screen. Offline shows a
         * not-signed-in toast. The confirmation dialog closes in every case.
         */
        @JvmStatic
        fun deleteChannel(activity: ProfileActivity, dialog: BaseDialog) {
            if (activity.contact is Channel2) {
                val client = ClientHolder.client
                if (!client.isOnline()) {
                    activity.showToastText(AppState.getLanguageManager().getString("error_not_signed_in"))
                } else {
                    activity.showProgressMessage("delete_channel_progress")
                    val channel = activity.contact as Channel2
                    val deletionAction = Runnable { onChannelDeleted(activity) }
                    val resultAction = Runnable { onChannelDeleteFailed(activity) }
                    client.runInBackground { SessionManager.deleteChannel(client, channel, resultAction, deletionAction) }
                }
            }
            dialog.dismiss()
        }

        @JvmStatic
        fun onSaveRejected(activity: ProfileActivity) {
            if (activity.isAlive() && activity.isAlive()) {
                activity.saving = false
                activity.runOnUiThread {
                    activity.updateBusyState()
                    activity.updateFields(true)
                    activity.updateCollapse()
                    if (true) {
                        val strings = AppState.getLanguageManager()
                        activity.showToastText(if (activity.contact!!.getType() == ChatEntry.KIND_USER) strings.getString("toast_profile_update_failed")
                        else if (40 != -1) strings.formatError(40, null)
                        else if (activity.mode == 7) strings.formatError(6, null) else strings.getString("toast_channel_profile_update_failed"))
                    } else if (activity.mode == 7) {
                        activity.setResult(22)
                        activity.finish()
                    }
                }
            }
        }

        /**
         * Opens the QR screen for this entry's name and type.
         */
        @JvmStatic
        fun showQrCode(activity: ProfileActivity) {
            if (activity.contact != null) {
                val intent = Intent(activity, QRCodeDisplayActivity::class.java)
                intent.putExtra("contact_name", activity.contact!!.getName())
                intent.putExtra("contact_type", activity.contact!!.getType())
                activity.startActivity(intent)
            }
        }

        @JvmStatic
        fun onReportClicked(activity: ProfileActivity) {
            val contact = activity.contact
            if (contact != null) {
                activity.openReport(contact)
            }
        }

        @JvmStatic
        fun onVotingChecked(activity: ProfileActivity, checked: Boolean) {
            if (!activity.updatingFields) {
                val edited = activity.editedProfile
                if (edited is ChannelSettings) {
                    edited.setRepAllowed(checked)
                }
            }
        }

        /**
         * Handles the link key for sharing. An empty key or empty channel name shows an error.
         * shareViaDrive result 0 only hides progress, result 2 shows a menu of share targets,
         * replacing any earlier one, and any other result shows an error.
         */
        @JvmStatic
        fun onShareKeyReady(activity: ProfileActivity, key: String?) {
            if (activity.isAlive()) {
                if (ImageUtils.isEmpty(key)) {
                    activity.hideProgress()
                    activity.showToastText(AppState.getLanguageManager().getString("share_channel_error"))
                    AppGlobals.logSink.warn("(SHARE) Failed to obtain channel key for " + activity.contact)
                } else {
                    val name = activity.contact!!.getName()
                    if (ImageUtils.isEmpty(name)) {
                        activity.hideProgress()
                        activity.showToastText(AppState.getLanguageManager().getString("share_channel_error"))
                        AppGlobals.logSink.warn("(SHARE) Failed to share (empty name)")
                    } else {
                        val result = ShareHelper2.shareViaDrive(activity, key!!, name!!)
                        if (result == 0) {
                            activity.hideProgress()
                        } else if (result == 2) {
                            val list: List<Pair<ActivityInfo, Intent>> = ShareHelper2.getShareTargets(activity, key!!, activity.contact!!.getName()!!)
                            val targets = list
                            val count = (list as ArrayList<*>).size + 1
                            val visibleCount = count - 1
                            val previous: BaseDialog? = activity.shareDialog
                            previous?.dismiss()
                            val menu = ShareTargetAdapter(activity, count, visibleCount, key, targets)
                            activity.shareDialog = menu
                            val dialog: Dialog? = menu.createDialog(activity, null)
                            dialog?.show()
                            activity.hideProgress()
                        } else {
                            activity.showToastText(AppState.getLanguageManager().getString("share_channel_error"))
                            AppGlobals.logSink.warn("(SHARE) Failed to share using the system selector")
                            activity.hideProgress()
                        }
                    }
                }
            }
        }

        /**
         * Hides progress and shows the delete-failed toast.
         */
        @JvmStatic
        fun onChannelDeleteFailed(activity: ProfileActivity) {
            activity.hideProgress()
            activity.showToastText(AppState.getLanguageManager().getString("delete_channel_error"))
        }

        /**
         * A missing phone is stored as an empty string, so phoneNumber is non-null once loaded and
         * a mode-7 save does not load it again.
         */
        @JvmStatic
        fun onPhoneInfoLoaded(activity: ProfileActivity, task: UserInfoRequest, onLoaded: Runnable?, onFailed: Runnable?) {
            if (task.isLoaded()) {
                val phone = task.getPhone()
                activity.phoneNumber = phone ?: ""
                activity.phoneVerified = task.isPhoneVerified()
                onLoaded?.run()
            } else onFailed?.run()
        }

        /**
         * Compares with the web path in the edited copy, which still holds the channel's saved
         * path until a save writes the edited field into it.
         */
        @JvmStatic
        fun isCurrentPath(activity: ProfileActivity, path: String): Boolean {
            val edited = activity.editedProfile
            return if (edited is ChannelSettings) path == edited.getWebPath() else false
        }

        /**
         * Shows the picked large picture from a copy of the bytes, only while still editing.
         */
        @JvmStatic
        fun showNewImage(activity: ProfileActivity) {
            if (activity.isAlive() && activity.editedProfile != null) {
                val image = ReferencedResource(ImageHolder(activity.largeImageBytes?.copyOf(), 0), "new profile picture", 0L)
                image.acquire()
                activity.pictureView!!.setOnlyTileIcon(image, null)
                image.release()
                AppGlobals.logSink.info("(PROFILE) Processed new image")
            }
        }

        /**
         * Ends a failed save: clears saving, then updates the UI on the UI thread. Users get a
         * generic toast; channels get the formatted error for a code other than -1, error 6 when
         * creating, or a generic channel toast. Example: code 5 on a channel shows formatError(5).
         * Without a toast, mode 7 returns result 22 and closes.
         */
        @JvmStatic
        fun onSaveFailed(activity: ProfileActivity, code: Int, showError: Boolean) {
            if (activity.isAlive()) {
                activity.saving = false
                activity.runOnUiThread {
                    activity.updateBusyState()
                    activity.updateFields(true)
                    activity.updateCollapse()
                    if (showError) {
                        val strings = AppState.getLanguageManager()
                        activity.showToastText(if (activity.contact!!.getType() == ChatEntry.KIND_USER) strings.getString("toast_profile_update_failed")
                        else if (code != -1) strings.formatError(code, null)
                        else if (activity.mode == 7) strings.formatError(6, null) else strings.getString("toast_channel_profile_update_failed"))
                    } else if (activity.mode == 7) {
                        activity.setResult(22)
                        activity.finish()
                    }
                }
            }
        }

        /**
         * Opens the picture options only while editing; the chosen picture comes back through
         * ProfilePictureCallback.
         */
        @JvmStatic
        fun handleShieldClick(activity: ProfileActivity) {

            if (activity.editedProfile != null) {
                val settings = AppGlobals.config
                AppGlobals.uiManager.showPictureOptions(activity, ProfilePictureCallback(activity), true)
            }
        }

        /**
         * Binds the fields again only while the screen and its views still exist.
         */
        @JvmStatic
        fun updateFieldsIfShown(activity: ProfileActivity) {
            if (activity.isAlive() && activity.scrollView != null) {
                activity.updateFields(false)
            }
        }

        /**
         * A picture that finishes loading does not replace a deletion or a newly picked picture
         * during editing. The reference taken in onLoaded is released in every case.
         */
        @JvmStatic
        fun onPictureLoaded(activity: ProfileActivity, image: ReferencedResource) {
            if (activity.isAlive()) {
                val edited = activity.editedProfile
                val deleted = edited != null && activity.pictureDeleted && !ImageUtils.isEmpty(edited.getFileName())
                val replaced = activity.editedProfile != null && activity.largeImageBytes != null
                if (!deleted && !replaced) {
                    activity.pictureView!!.setOnlyTileIcon(image, null)
                }
            }
            image.release()
        }

        /**
         * Code 2 means a wrong current password; any other code shows the generic delete error.
         */
        @JvmStatic
        fun onDeleteAccountFailed(activity: ProfileActivity, code: Int) {
            if (activity.isAlive()) {
                activity.hideProgress()
                activity.showToastText(AppState.getLanguageManager().getString(if (code == 2) "error_invalid_current_password" else "delete_account_error"))
            }
        }

        /**
         * Builds the category picker like onLanguagesLoaded: unknown selected codes first, then
         * the loaded codes in list order. The shared list is read while holding its lock.
         */
        @JvmStatic
        fun onCategoriesLoaded(activity: ProfileActivity) {
            if (activity.isAlive()) {
                if ("profile_category_loading" == activity.progressKey) {
                    activity.hideProgress()
                }
                var index = 0
                activity.updateFields(false)
                if (activity.editedProfile is ChannelSettings && !activity.saving) {
                    val strings = AppState.getLanguageManager()
                    val categories = CategoryFormatter.getCategories()
                    if (categories != null) {
                        val selected = (activity.editedProfile as ChannelSettings).getCategories()
                        val entries: Array<String?>
                        synchronized(categories) {
                            var unknown: SortedObjectList? = null
                            if (selected != null) {
                                for (category in selected) {
                                    var i = 0
                                    var found = false
                                    while (i < categories.size && !found) {
                                        found = (categories.get(i) as ChannelCategoryCache.Category).matchesCode(category)
                                        i++
                                    }
                                    if (!found) {
                                        if (unknown == null) {
                                            unknown = ArrayList2()
                                        }
                                        unknown.add(category)
                                    }
                                }
                            }
                            entries = arrayOfNulls((unknown?.size ?: 0) + categories.size)
                            var position: Int
                            if (unknown != null) {
                                var i = 0
                                position = 0
                                while (i < unknown.size) {
                                    entries[position] = unknown.get(i) as String
                                    i++
                                    position++
                                }
                            } else {
                                position = 0
                            }
                            while (index < categories.size) {
                                entries[position] = (categories.get(index) as ChannelCategoryCache.Category).getCode()

                                index++
                                position++
                            }
                        }
                        activity.showChoiceDialog(entries, selected, 3, strings.getString("profile_channel_categories_title"),
                                ProfileNamesListener(activity))
                    }
                }
            }
        }

        @JvmStatic
        fun onAdminTalkChecked(activity: ProfileActivity, checked: Boolean) {
            if (!activity.updatingFields) {
                val edited = activity.editedProfile
                if (edited is ChannelSettings) {
                    edited.setAllowTalkingToAdmins(checked)
                }
            }
        }

        /**
         * Manages the password placeholder while text is set from code with tag[1] raised. Gaining
         * focus clears the field unless a real password is marked in tag[0]; losing focus puts the
         * placeholder back when the channel has a password and none was entered. The contact must
         * be a Channel2.
         */
        @JvmStatic
        fun onPasswordFocusChanged(activity: ProfileActivity, hasFocus: Boolean) {
            if (!activity.updatingFields) {
                val edit: View? = activity.passwordEdit
                if (edit != null && activity.contact != null) {
                    val tag = edit.getTag() as BooleanArray?
                    if (tag != null && tag.size > 1) {
                        tag[1] = true
                        if (!hasFocus) {
                            if ((activity.contact as Channel2).hasPassword() && !tag[0]) {
                                activity.passwordEdit!!.setText("00000000")
                            }
                        } else if (!tag[0]) {
                            activity.passwordEdit!!.setText("")
                        }
                        tag[1] = false
                    }
                }
            }
        }

        @JvmStatic
        fun onVerifiedEmailChecked(activity: ProfileActivity, checked: Boolean) {
            if (!activity.updatingFields) {
                val edited = activity.editedProfile
                if (edited is ChannelSettings) {
                    edited.setRequireVerifiedEmail(checked)
                }
            }
        }

        @JvmStatic
        fun onAnonymousChecked(activity: ProfileActivity, checked: Boolean) {
            if (!activity.updatingFields) {
                val edited = activity.editedProfile
                if (edited is ChannelSettings) {
                    edited.setAllowAnonymousListeners(checked)
                }
            }
        }

        /**
         * Handles every action button by view id. Channel user actions act on channelName and the
         * contact's name, the admin list buttons open channel user lists with kinds 1 to 6, and
         * the account buttons open their screens. The request buttons accept, decline, block,
         * unblock or remove.
         */
        @JvmStatic
        fun onActionClicked(activity: ProfileActivity, client: SessionManager, view: View) {
            val id = view.id
            val channel = client.getContacts().findChannel(activity.channelName)
            if (id == R.id.profile_channel_user_actions_add_mute) {
                ClientHolder.client.setSenderMuted(activity.contact!!.getName(), channel, true)
            } else {
                var accepted = false
                if (id == R.id.profile_channel_user_actions_rem_mute) {
                    ClientHolder.client.setSenderMuted(activity.contact!!.getName(), channel, false)
                } else if (id == R.id.profile_channel_user_actions_add_trust) {
                    val worker = ClientHolder.client
                    val channelName = activity.channelName
                    val name = activity.contact!!.getName()
                    worker.runInBackground(TrustedUserTask(worker, channelName, name, 1))
                } else if (id == R.id.profile_channel_user_actions_rem_trust) {
                    ClientHolder.client.removeTrusted(activity.channelName, activity.contact!!.getName())
                } else if (id == R.id.profile_channel_user_actions_add_moder) {
                    val worker = ClientHolder.client
                    val channelName = activity.channelName
                    val name = activity.contact!!.getName()
                    worker.runInBackground { SessionManager.addModerator(worker, channelName, name) }
                } else if (id == R.id.profile_channel_user_actions_rem_moder) {
                    ClientHolder.client.removeModerator(activity.channelName, activity.contact!!.getName())
                } else if (id == R.id.profile_channel_user_actions_add_admin) {
                    val worker = ClientHolder.client
                    val channelName = activity.channelName
                    val name = activity.contact!!.getName()
                    worker.runInBackground(DeferredTask(worker, channelName, name, 1))
                } else if (id == R.id.profile_channel_user_actions_rem_admin) {
                    ClientHolder.client.removeAdmin(activity.channelName, activity.contact!!.getName())
                } else if (id == R.id.profile_channel_user_actions_add_block) {
                    ClientHolder.client.blockUser(activity.channelName, activity.contact!!.getName(), 0L)
                } else if (id == R.id.profile_channel_user_actions_rem_block) {
                    val worker = ClientHolder.client
                    val channelName = activity.channelName
                    val name = activity.contact!!.getName()
                    worker.runInBackground { SessionManager.unblockUser(worker, channelName, name) }
                } else if (id == R.id.profile_channel_user_actions_tmp_block) {
                    val contact = activity.contact
                    if (contact is ChatUser) {
                        activity.showBlockUserDialog(ClientHolder.client.getContacts().findChannel(activity.channelName), contact.name,
                                contact.displayName, null)
                    }
                } else if (id == R.id.profile_channel_user_actions_add_gag) {
                    val worker = ClientHolder.client
                    val channelName = activity.channelName
                    val name = activity.contact!!.getName()
                    worker.runInBackground { SessionManager.gagUser(worker, channelName, name, 0L) }
                } else if (id == R.id.profile_channel_user_actions_rem_gag) {
                    ClientHolder.client.removeGag(activity.channelName, activity.contact!!.getName())
                } else if (id == R.id.profile_channel_user_actions_tmp_gag) {
                    val contact = activity.contact
                    if (contact is ChatUser) {
                        activity.showGagUserDialog(ClientHolder.client.getContacts().findChannel(activity.channelName), contact.name,
                                contact.displayName, null)
                    }
                } else if (id == R.id.profile_channel_user_actions_kick) {
                    val worker = ClientHolder.client
                    val channelName = activity.channelName
                    val name = activity.contact!!.getName()
                    worker.runInBackground(DeferredAction(worker, channelName, name, 0))

                } else if (id == R.id.profile_channel_admin_block) {
                    MainActivity.openChannelUsers(activity, activity.contact!!.getName(), 1)
                } else if (id == R.id.profile_channel_admin_muted) {
                    MainActivity.openChannelUsers(activity, activity.contact!!.getName(), 5)
                } else if (id == R.id.profile_channel_admin_trust) {
                    MainActivity.openChannelUsers(activity, activity.contact!!.getName(), 2)
                } else if (id == R.id.profile_channel_admin_moder) {
                    MainActivity.openChannelUsers(activity, activity.contact!!.getName(), 3)
                } else if (id == R.id.profile_channel_admin_admin) {
                    MainActivity.openChannelUsers(activity, activity.contact!!.getName(), 4)
                } else if (id == R.id.profile_channel_admin_alert) {
                    MainActivity.openChannelUsers(activity, activity.contact!!.getName(), 6)
                } else if (id == R.id.profile_channel_admin_close) {
                    // Delete confirmation only in modes 3 and 5. When the message lacks "%name%",
                    // it is prefixed so the channel name still appears as a styled span.
                    val mode = activity.mode
                    if ((mode == 3 || mode == 5) && activity.isAlive() && !activity.isFinishing && !activity.isDialogShowing()) {
                        val strings = AppState.getLanguageManager()
                        val title = strings.getString("delete_channel_title")
                        val message = strings.getString("delete_channel_message")
                        val text = if (!message.contains("%name%")) "%name% " + message else message
                        val dialog = BaseDialog(true, true)
                        dialog.setTheme(activity.dialogTheme())
                        dialog.setMessage(AdapterUtils.createPlaceholderSpan(activity, text, "%name%", ContactTileBinder.getDisplayName(activity.contact, null),
                                if (activity.isNightMode()) R.style.TextStyle_White_Link
                                else R.style.TextStyle_Black_Link))
                        activity.currentDialog = dialog.create(activity, title, null, false)
                        dialog.addPositiveButton(strings.getString("button_yes"), ProfileDialogListener(activity, dialog))
                        dialog.addNegativeButton(strings.getString("button_no"), null, ProfileDialogClickListener(dialog))
                        dialog.show()
                    }
                } else if (id == R.id.profile_account_password) {
                    val intent = Intent(activity, ChangePasswordActivity::class.java)
                    intent.putExtra("mesh", false)
                    // Password change uses request 37 and private info 38; a missing activity is
                    // ignored.
                    try {
                        activity.startActivityForResult(intent, 37)
                    } catch (e: ActivityNotFoundException) {
                        // ignored
                    }
                } else if (id == R.id.profile_account_private_info) {
                    val intent = Intent(activity, PrivateInfoActivity::class.java)
                    try {
                        activity.startActivityForResult(intent, 38)
                    } catch (e: ActivityNotFoundException) {
                        // ignored
                    }
                } else if (id == R.id.profile_account_blocked_users) {
                    activity.startActivity(Intent(activity, UserBlockedUsersActivity::class.java))
                } else if (id == R.id.profile_account_delete) {
                    if (activity.mode == 2 && activity.isAlive() && !activity.isFinishing && !activity.isDialogShowing()) {
                        val name = activity.contact!!.getName()
                        if (!ImageUtils.isEmpty(name)) {
                            val strings = AppState.getLanguageManager()
                            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_password, null)
                            val text = dialogView.findViewById<View>(R.id.edit) as EditText
                            // The confirmation password is limited to 40 characters, and
                            // "%username%" in the message becomes the account name.
                            text.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(40)))
                            val dialog: BaseDialog = EditTextAction(text)
                            dialog.setTheme(activity.dialogTheme())
                            dialog.setMessage(strings.getString("delete_account_message").replace("%username%", name!!))
                            activity.currentDialog = dialog.create(activity, strings.getString("delete_account_title"), dialogView, false)
                            val confirm = DeleteAccountDialogListener(activity, text, dialog)
                            text.setOnEditorActionListener(EditorDoneListener(confirm))
                            dialog.addPositiveButton(strings.getString("button_ok"), confirm)
                            dialog.addNegativeButton(strings.getString("button_cancel"), null, EditTextDialogClickListener(text, dialog))
                            dialog.show()
                        }
                    }
                } else if (id == R.id.profile_contact_request_actions_accept) {
                    // Accepting works only in mode 4. A user request adds the contact; a channel
                    // invite is answered with the stored password hash. Result 32 with
                    // notification_accepted true then closes the screen.
                    if (activity.mode == 4) {
                        val tracker = AppServices.getLogger()
                        val builder = AnalyticsEvent("contact_responded")
                        builder.putValue("result", "accept")
                        builder.addFlags(16)
                        tracker.logEvent(ContactEvent(builder))
                        val name = activity.contact!!.getName()
                        if (!ImageUtils.isEmpty(name)) {
                            val type = activity.contact!!.getType()
                            if (type == ChatEntry.KIND_USER) {
                                ClientHolder.client.addContact(name, true, null)
                                accepted = true
                            } else if (type == ChatEntry.KIND_CHANNEL) {
                                ClientHolder.client.sendInvitation(name, (activity.contact as Channel2).getPasswordHash(),
                                        false)
                                accepted = true
                            }
                        }
                        if (accepted) {
                            val intent = Intent()
                            intent.putExtra("notification_accepted", true)
                            activity.setResult(32, intent)
                            activity.finish()
                        }
                    }
                } else if (id == R.id.profile_contact_request_actions_decline) {
                    activity.declineRequest(false)
                } else if (id == R.id.profile_contact_request_actions_block) {
                    activity.declineRequest(true)
                } else if (id == R.id.profile_contact_request_actions_unblock) {
                    // Unblocking runs in the background and closes the screen at once, only for
                    // user entries in mode 3.
                    val worker = ClientHolder.client
                    if (worker.isSignedIn() && activity.mode == 3) {
                        val name = activity.contact!!.getName()
                        if (!ImageUtils.isEmpty(name) && activity.contact!!.getType() == ChatEntry.KIND_USER) {
                            worker.runInBackground { SessionManager.unblockContact(worker, name) }
                            activity.finish()
                        }
                    }
                } else if (id == R.id.profile_contact_request_actions_remove) {
                    activity.declineRequest(false)
                }
            }
        }

        /**
         * Checks the typed channel path. An empty path shows a toast, and a path equal to the
         * current one is reported available without asking. Otherwise the server is asked, and the
         * callback hides the progress only if it is still its own.
         */
        @JvmStatic
        fun checkPath(activity: ProfileActivity, strings: TextFormatter) {
            val edit = activity.pathEdit
            if (edit != null) {
                val value = edit.text
                val path = (value ?: "").toString()
                if (ImageUtils.isEmpty(path)) {
                    activity.showToastText(strings.getString("profile_path_empty"))
                } else {
                    val edited = activity.editedProfile
                    if (if (edited is ChannelSettings) path == edited.getWebPath() else false) {
                        activity.showToastText(strings.getString("profile_path_available"))
                    } else {
                        val task = ChannelPathCheckTask(ClientHolder.client, path)
                        activity.showProgressMessage("profile_path_checking")
                        task.schedule(SeldezoBaseApplication.getInstance()) {
                            if (activity.isAlive()) {
                                if ("profile_path_checking" == activity.progressKey) {
                                    activity.hideProgress()
                                }
                                if (task.isInvalidPath()) {
                                    activity.showToastText(strings.getString("profile_path_invalid"))
                                } else if (task.isAvailable()) {
                                    activity.showToastText(strings.getString("profile_path_available"))
                                } else {
                                    activity.showToastText(strings.getString("profile_path_not_available"))
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Turning protection on shows and focuses the password field and hides the
         * anonymous-listeners check; turning it off reverses both. Binding changes are ignored.
         */
        @JvmStatic
        fun onPasswordChecked(activity: ProfileActivity, checked: Boolean) {
            if (!activity.updatingFields && activity.passwordEdit != null) {
                val edited = activity.editedProfile
                if (edited is ChannelSettings) {
                    edited.setHasPassword(checked)
                    val edit: View = activity.passwordEdit!!
                    edit.setVisibility(if (checked) View.VISIBLE else View.GONE)
                    if (checked) {
                        activity.passwordEdit!!.requestFocus()
                    }
                    activity.anonymousListenersCheck!!.setVisibility(if (checked) View.GONE else View.VISIBLE)
                }
            }
        }

        @JvmStatic
        fun relayout(activity: ProfileActivity) {
            activity.updateLayout()
        }

        @JvmStatic
        fun refreshPictureFrame(activity: ProfileActivity) {
            activity.updatePictureFrame(false)
        }

        @JvmStatic
        fun refreshAddonButtons(activity: ProfileActivity) {
            activity.updateAddonButtons()
        }

        @JvmStatic
        fun getCheckPathButton(activity: ProfileActivity): Button? {
            return activity.checkPathButton
        }

        @JvmStatic
        fun getCategoriesButton(activity: ProfileActivity): LabeledModeControlledButton? {
            return activity.categoriesButton
        }

        @JvmStatic
        fun getLanguagesButton(activity: ProfileActivity): LabeledModeControlledButton? {
            return activity.languagesButton
        }

        @JvmStatic
        fun getAnonymousCheck(activity: ProfileActivity): LabeledModeControlledCompoundButton? {
            return activity.anonymousListenersCheck
        }

        @JvmStatic
        fun getContact(activity: ProfileActivity): ChatEntry? {
            return activity.contact
        }

        @JvmStatic
        fun isPictureDeleted(activity: ProfileActivity): Boolean {
            return activity.pictureDeleted
        }

        @JvmStatic
        fun getPasswordEdit(activity: ProfileActivity): EditText? {
            return activity.passwordEdit
        }

        @JvmStatic
        fun getEditedProfile(activity: ProfileActivity): Peer? {
            return activity.editedProfile
        }

        @JvmStatic
        fun isUpdatingFields(activity: ProfileActivity): Boolean {
            return activity.updatingFields
        }

        @JvmStatic
        fun getLargeImageBytes(activity: ProfileActivity): ByteArray? {
            return activity.largeImageBytes
        }

        @JvmStatic
        fun requestChannelUsers(activity: ProfileActivity) {
            activity.refreshChannelUsers()
        }

        @JvmStatic
        fun getVolumeValueText(activity: ProfileActivity): TextView? {
            return activity.userVolumeValue
        }

        @JvmStatic
        fun getMode(activity: ProfileActivity): Int {
            return activity.mode
        }

        @JvmStatic
        fun setPictureChange(activity: ProfileActivity, change: PhotoSource?) {
            activity.pictureChange = change
        }

        @JvmStatic
        fun saveChanges(activity: ProfileActivity) {
            activity.setEditing(false, true)
        }

        @JvmStatic
        fun cancelEditing(activity: ProfileActivity) {
            activity.stopEditing()
        }

        @JvmStatic
        fun submitProfile(activity: ProfileActivity, changed: Boolean) {
            activity.saveProfile(changed)
        }

        @JvmStatic
        fun refreshBusyState(activity: ProfileActivity) {
            activity.updateBusyState()
        }

        @JvmStatic
        fun refreshAllFields(activity: ProfileActivity) {
            activity.updateFields(true)
        }
        @JvmStatic
        fun toggleCollapse(activity: ProfileActivity) {
            activity.toggleDescription(true)
        }

        @JvmStatic
        fun getImagesOptions(): OptionSource {
            return imagesOptions
        }

        @JvmStatic
        fun getInterruptTimeOptions(): OptionSource {
            return interruptTimeOptions
        }

        @JvmStatic
        fun getTextsOptions(): OptionSource {
            return textsOptions
        }

        @JvmStatic
        fun startShare(activity: ProfileActivity) {
            activity.shareChannel()
        }

        @JvmStatic
        fun getChannelTypeOptions(): OptionSource {
            return channelTypeOptions
        }
    }
}
