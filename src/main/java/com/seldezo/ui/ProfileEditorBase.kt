/*
 * Edits a ChatUser's stored UserProfile through a cloned pending copy, keeping the original as
 * loaded at construction. save refreshes the copy from the subclass's base profile, sets the
 * saving flag, runs refreshAction and schedules a ProfilesTask. That task's completion clears the
 * flag, clones the profile again and reports SUCCESS.
 */
package com.seldezo.ui

import app.chat.ChatProvider
import app.chat.ProfilesTask
import app.chat.SessionManager
import app.core2.TimerManager
import app.profile2.Peer
import app.profile2.UserProfile
import app.settings2.ConfigAccess
import app.avatar.StoredItem
import app.channel.ChatUser

abstract class ProfileEditorBase(val account: ChatUser, val channel: SessionManager?, val settings: ConfigAccess) {

    var pendingProfile: UserProfile
        private set
    val originalProfile: UserProfile
    private var saving = false
    val isSaving: Boolean
        get() = saving
    val hasChannel: Boolean
        get() = (channel != null)

    init {
        // Throws if the store is null or not a UserProfile.
        originalProfile = account.getStore() as UserProfile
        pendingProfile = originalProfile.clone() as UserProfile
    }

    fun save(resultHandler: (result: SaveResult) -> Unit, refreshAction: () -> Unit) {
        refreshPendingProfile()
        // The pending copy is refreshed even when this check fails. A save already in progress, a
        // missing channel or an uninitialized one makes the call do nothing more.
        if (!saving && !account.isEnabled && channel != null && channel.isInitialized) {
            saving = true
            refreshAction()
            val chat = ChatProvider.getChat()
            ProfilesTask(chat, account.name, account.getType())
                .schedule(TimerManager.getInstance().snapshot) { notifySuccess(this, resultHandler) }
        }
    }

    fun applyPendingProfile(profile: StoredItem)
    {
        profile.copyFrom(pendingProfile)
        account.updatePeer(pendingProfile)
    }

    enum class SaveResult {
        SUCCESS,
        FAILURE
    }

    protected abstract fun getBaseProfile(): StoredItem?

    private fun refreshPendingProfile() {
        val baseProfile = getBaseProfile()
        if (baseProfile != null) {
            account.updatePeer(baseProfile as? Peer)
        }
        // An empty UserProfile replaces the copy when the store is missing or its clone is not a
        // UserProfile.
        val clone = account.getStore()?.clone() as? UserProfile
        pendingProfile = clone ?: UserProfile()
    }

    private companion object {
        // Finishes a save that is still in progress and reports success
        private fun notifySuccess(editor: ProfileEditorBase, resultHandler: (result: ProfileEditorBase.SaveResult) -> Unit) {
            // Acts only while saving is set, so each started save calls the handler at most once.
            val wasSaving = editor.saving
            if (wasSaving) {
                editor.saving = false
                editor.refreshPendingProfile()
                resultHandler(ProfileEditorBase.SaveResult.SUCCESS)
            }
        }
    }
}
