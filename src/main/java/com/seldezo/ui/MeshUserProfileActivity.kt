/*
 * Shows and edits the signed-in user's profile, with a ProfilePictureEditor as helper holding
 * pending name and picture changes. New picture bytes arrive through setTarget, because the
 * activity listens to ProfileImageRegistry, while the loader's onLoaded shows the stored image
 * only when no change is pending. The edit item and the home and back keys call
 * setNameCheckPending, then redraw toolbar, menu, actions and fields. Saving and picture reset
 * both go through submitProfile, whose result picks the runnable that runs on the UI thread.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.channel.ChatUser
import app.chat.Log2
import app.chat.SessionManager
import app.core2.AppState
import app.core2.ImageHolder
import app.core2.ImageUtils
import app.icons.IconTint
import app.icons.Icons
import app.profile2.ReferencedResource
import app.ui.AppGlobals
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.ibnux.banten.R
import com.seldezo.ui.widget.LabeledModeControlledEditText

class MeshUserProfileActivity : MeshBaseProfileActivity<ProfilePictureEditor>(), ByteArrayCallback {
    private lateinit var profileDisplayNameEdit: LabeledModeControlledEditText
    private lateinit var profileUserNameEdit: LabeledModeControlledEditText
    private lateinit var profileJobNameEdit: LabeledModeControlledEditText
    private lateinit var profileNetworkNameEdit: LabeledModeControlledEditText
    private lateinit var profileAccountPassword: View
    private lateinit var buttonProfileChangePicture: ExtendedFloatingActionButton

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A fresh start flushes the registry's pending image before this activity listens; a
        // restored one registers first and flushes after, so only on a restore is this activity
        // attached during the flush.
        if (bundle == null) {
            ProfileImageRegistry.flushPendingImage()
        }
        ProfileImageRegistry.addListener(this)
        if (bundle != null) {
            ProfileImageRegistry.flushPendingImage()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ProfileImageRegistry.removeListener(this)
    }

    override fun setTarget(secretKeyLarge: ByteArray?, secretKeySmall: ByteArray?) {
        var largeKey = secretKeyLarge
        var smallKey = secretKeySmall
        // Only the large image is required; a null small image is passed on as it is.
        if (largeKey == null) {
            return
        }
        Log2.logInfo("(ZWPROFILE) Processing new image")
        if (!isAlive()) {
            return
        }
        val editorBase = helper as ProfilePictureEditor
        // The bytes are staged in the editor and saved at once; the picture is redrawn 2000 ms
        // later on the main handler, under the helper's lock, and only if the activity is still
        // alive.
        editorBase.setImages(largeKey, smallKey)
        submitProfile()
        SeldezoBaseApplication.mainHandler.postDelayed({
            if (isAlive()) {
                synchronized(helper) { refreshProfilePicture() }
                Log2.logInfo("(ZWPROFILE) Processed new image")
            }
        }, 2000L)
    }

    override fun createHelper(): ProfilePictureEditor {
        // The editor's user is named from the current client user's display name, which is null
        // when there is no client, and is marked as in the list.
        val sessionManager = AppState.getClient()
        val nickname = sessionManager?.currentUser?.getDisplayName()
        return ProfilePictureEditor(
            ChatUser(nickname).apply { isInList = true },
            sessionManager,
            AppState.getConfig(),
            this
        )
    }

    override fun refreshProfilePicture() {
        val editorBase = helper as ProfilePictureEditor
        // Three cases: with no deletion and no new bytes the base class draws the stored picture;
        // a deletion shows the default tile for the account in the current night mode; otherwise
        // the new large bytes are decoded into a drawable.
        if (!editorBase.imageDeleted && editorBase.largeImageBytes == null) {
            super.refreshProfilePicture()
            return
        }
        if (editorBase.imageDeleted) {
            TileIcons.createDefaultEntry(
                editorBase.account,
                this.isNightMode
            ).let {
                setProfileImage(it, true)
                it.release()
            }
        } else {
            setProfileImage(
                ReferencedResource(
                    ImageHolder(ImageUtils.createDrawable(editorBase.largeImageBytes)),
                    "new profile picture", 0L
                ), true
            )
        }
    }

    override fun initViews() {
        title = AppState.getLanguageManager().lookupString("options_profile")
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_save -> {
                (helper as ProfilePictureEditor).apply {
                    if (canChangeImage() && isNameCheckPassed()) {
                        pendingProfile.setLabel(profileDisplayNameEdit.text?.toString())
                    }
                }
                submitProfile()
            }
            // Sets the pending name check, then redraws the toolbar, options menu, actions and
            // fields in that order.
            R.id.menu_edit -> {
                val editorBase = helper as ProfilePictureEditor
                editorBase.setNameCheckPending(true)
                showProfileToolbar()
                resetProfile()
                showProfileActions()
                refreshProfile()
            }
            android.R.id.home -> {
                val editorBase = helper as ProfilePictureEditor
                // While isNameCheckPassed holds, home clears the check and redraws, the same way
                // onBackPressed does, instead of closing the screen.
                if (editorBase.isNameCheckPassed()) {
                    editorBase.setNameCheckPending(false)
                    showProfileToolbar()
                    resetProfile()
                    showProfileActions()
                    refreshProfile()
                } else {
                    onBackPressed()
                }
                return true
            }
        }
        return false
    }

    override fun onBackPressed() {
        val editorBase = helper as ProfilePictureEditor
        if (editorBase.isNameCheckPassed()) {
            editorBase.setNameCheckPending(false)
            showProfileToolbar()
            resetProfile()
            showProfileActions()
            refreshProfile()
        } else {
            super.onBackPressed()
        }
    }

    override fun onLoaded(value: Any?, code: Int, name: String, image: ReferencedResource) {
        if (!isAlive()) {
            return
        }
        // The image is held across the post so it stays valid until the queued block runs, and
        // that block releases it whether or not the activity is still alive.
        image.acquire()
        SeldezoBaseApplication
            .mainHandler
            .post {
                if (isAlive()) {
                    val editorBase = helper as ProfilePictureEditor
                    val hasNewImage = editorBase.largeImageBytes != null
                    // A stored image that loads late must not replace a pending deletion or a
                    // newly chosen picture.
                    if (!editorBase.imageDeleted && !hasNewImage) {
                        setProfileImage(image, false)
                    }
                }
                image.release()
            }
    }

    override fun setInfoRowsVisible(container: ViewGroup, animate: Boolean) {
        // The rows are inflated only on the non-animated call, but the four fields are looked up
        // on every call.
        if (!animate) {
            LayoutInflater
                .from(container.context)
                .inflate(R.layout.mesh_user_profile_info_rows, container, true)
        }
        profileUserNameEdit = container.findViewById(R.id.profileUserNameEdit)
        profileDisplayNameEdit = container.findViewById(R.id.profileDisplayNameEdit)
        profileJobNameEdit = container.findViewById(R.id.profileJobNameEdit)
        profileNetworkNameEdit = container.findViewById(R.id.profileNetworkNameEdit)
        val editorBase = helper as ProfilePictureEditor
        ContactViews.bindEditText(
            true,
            false,
            AppGlobals.session?.getDefaultInstance()?.getDisplayName(),
            null,
            profileUserNameEdit,
            !animate
        )
        // Shows the server address when it is present and non-empty; when it is null or empty, the
        // pending profile's hash is shown instead.
        ContactViews.bindEditText(
            true,
            editorBase.isNameCheckPassed(),
            AppGlobals.session?.getDefaultInstance()?.getServer()?.getAddress()?.takeIf {
                it.isNotEmpty()
            } ?: editorBase.pendingProfile.getHash(),
            null,
            profileDisplayNameEdit,
            !animate || editorBase.isNameCheckPassed()
        )
        ContactViews.bindEditText(
            true,
            false,
            AppGlobals.session?.getDefaultInstance()?.getServer()?.getLabelText(),
            null,
            profileJobNameEdit,
            !animate
        )
        ContactViews.bindEditText(
            true,
            false,
            AppGlobals.session?.getDefaultInstance().let { account ->
                if (account != null && account.getSession().needsUpdate()) {
                    account.getServer().getNameKey()
                } else {
                    account?.getSession()?.getHost2()
                }
            },
            null,
            profileNetworkNameEdit,
            !animate
        )
        if (editorBase.isNameCheckPassed()) {
            profileDisplayNameEdit.requestFocus()
        }
        val fieldList = arrayOf(profileUserNameEdit, profileDisplayNameEdit, profileJobNameEdit, profileNetworkNameEdit)
        // The container stays visible only if at least one field ended up visible; for example,
        // four GONE fields hide the whole block.
        container.visibility = View.GONE
        for (edit in fieldList) {
            if (edit.visibility == View.VISIBLE) {
                container.visibility = View.VISIBLE
            }
        }
    }

    override fun setProfileActionsVisible(container: ViewGroup, animate: Boolean) {
        // The non-animated call must come first: only it inflates the row and assigns
        // profileAccountPassword, which the visibility step below and onLoaded read.
        if (!animate) {
            val inflater = LayoutInflater.from(container.context)
            inflater.inflate(R.layout.mesh_user_profile_action_buttons, container, true)
            profileAccountPassword = container.findViewById(R.id.profileAccountPassword)
            MenuItemHelper.setMenuItem(
                profileAccountPassword,
                "ic_change_password",
                null,
                ActivityClickListener2(1, this)
            )
        }
        val editorBase = helper as ProfilePictureEditor
        val account = AppGlobals.session?.getDefaultInstance()
        // The change-password row shows only when the default account isMuted and the client is an
        // initialized SessionManager.
        val showChangePassword = account?.isMuted() == true &&
                (AppState.getClient() as SessionManager?)?.isInitialized == true
        profileAccountPassword.visibility =
            if (showChangePassword) View.VISIBLE else View.GONE
    }

    @SuppressLint("RestrictedApi")
    override fun setToolbarVisible(toolbar: ViewGroup, animate: Boolean) {
        // As with the action buttons, only the non-animated call inflates the toolbar and sets up
        // buttonProfileChangePicture with its camera icon and a click dispatcher using code 0.
        if (!animate) {
            LayoutInflater.from(toolbar.context).inflate(R.layout.mesh_user_profile_edit_toolbar, toolbar, true)
            buttonProfileChangePicture =
                toolbar.findViewById<ExtendedFloatingActionButton>(R.id.buttonProfileChangePicture)
                    .apply {
                        icon = Icons.cache.getDrawableForStyle("ic_camera", IconTint.WHITE)
                        setOnClickListener(ClickDispatcher(this@MeshUserProfileActivity, 0))
                    }
        }

        (helper as ProfilePictureEditor).run {
            // The change-picture button is hidden when the channel is missing or not initialized,
            // or when profile images are turned off in settings.
            if (channel?.isInitialized != true || !settings.profileImagesEnabledEntry().value) {
                buttonProfileChangePicture.visibility = View.GONE
            } else {
                buttonProfileChangePicture.visibility = View.VISIBLE
            }
        }
    }

    override fun onLoaded() {
        // Every field written here is lateinit and set only by the info row, action and toolbar
        // setup methods, so those must have run before this is called.
        AppState.getLanguageManager().run {
            profileUserNameEdit.setLabelText(lookupString("profile_user_name"))
            profileDisplayNameEdit.setLabelText(lookupString("profile_display_name"))
            profileJobNameEdit.setLabelText(lookupString("profile_job_title"))
            profileNetworkNameEdit.setLabelText(
                if (AppGlobals.activeConfig.needsUpdate()) {
                    lookupString("profile_team_title")
                } else {
                    lookupString("profile_network_title")
                }
            )
            buttonProfileChangePicture.contentDescription = lookupString("menu_change_picture")
            MenuItemHelper.setMenuText(
                profileAccountPassword, lookupString("profile_change_password")
            )
        }
    }

    override fun onReset() {
        val editorBase = helper as ProfilePictureEditor
        // Resetting marks the picture deleted, saves, and shows the default tile at once instead
        // of waiting for the save to finish.
        editorBase.markDeleted()
        submitProfile()
        TileIcons.createDefaultEntry(editorBase.account, isNightMode).let {
            setProfileImage(it, true)
            it.release()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val languageManager = AppState.getLanguageManager()
        menu.clear()
        val editorBase = helper as ProfilePictureEditor
        // Saving, updating or a session not signed in (isOnline, as its other readers take it)
        // all hide both menu actions.
        val isActionInProgress = editorBase.isSaving ||
                editorBase.updating ||
                editorBase.channel?.isOnline != true
        setToolbarEnabled(isActionInProgress)
        // Edit requires isNameCheckPassed to be false and Save requires it to be true, so at most
        // one of the two buttons is ever added.
        if (!isActionInProgress && !editorBase.isNameCheckPassed() && editorBase.canChangeImage()) {
            menu.add(0, R.id.menu_edit, 0, languageManager.lookupString("menu_edit"))?.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }.also { addAppBarButton(it, false, "ic_edit") }
        }
        if (!isActionInProgress && editorBase.isNameCheckPassed()) {
            menu.add(0, R.id.menu_save, 0, languageManager.lookupString("menu_save"))?.apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
            }.also { addAppBarButton(it, true, "ic_save") }
        }
        return true
    }

    override fun resetProfile() {
        invalidateOptionsMenu()
        val editorBase = helper as ProfilePictureEditor
        // Uses the same busy test as onPrepareOptionsMenu; the two have to change together to keep
        // the toolbar state in step with the menu.
        setToolbarEnabled(
            editorBase.isSaving || editorBase.updating || editorBase.channel?.isOnline != true
        )
    }

    private fun submitProfile() {
        // The keyboard and toolbar changes are queued to the UI thread, so this method can be
        // called from any thread.
        runOnUiThread {
            KeyboardUtils.hideKeyboard(this)
            setToolbarEnabled(true)
        }

        val editorBase = helper as ProfilePictureEditor
        // The save callback runs UserTaskRunnable with code 0 on success and ActivityTaskRunnable
        // with code 0 on any other result, and runs neither once the activity is no longer alive.
        editorBase.save { saveResult ->
            if (isAlive()) {
                if (saveResult == ProfileEditorBase.SaveResult.SUCCESS) {
                    runOnUiThread(UserTaskRunnable(this, 0))
                } else {
                    runOnUiThread(ActivityTaskRunnable(this, 0))
                }
            }
        }
    }

    companion object {
        /**
         * Editing ends after a saved profile, as the save's success task does.
         */
        @JvmStatic
        fun finishEditing(activity: MeshUserProfileActivity) = UserTaskRunnable(activity, 0).run()

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, MeshUserProfileActivity::class.java)
        }
    }
}
