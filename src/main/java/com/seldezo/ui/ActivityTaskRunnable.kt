/*
 * Runs a deferred UI step chosen by kind. The target must have the class that its kind expects, or
 * the cast throws. Kind 0 disables the toolbar, resets and refreshes the profile, then shows a
 * profile-update-failed toast. Kinds 1 to 3 hand off to static helpers, and any other kind is
 * treated as a ProfileActivity refresh.
 */
package com.seldezo.ui

import app.core2.AppState

// Runs one of several posted tasks, selected by kind, on the given target
internal class ActivityTaskRunnable(
    private val target: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as MeshUserProfileActivity
                activity.setToolbarEnabled(false)
                activity.resetProfile()
                activity.refreshProfile()
                activity.showMessage(
                    AppState.getLanguageManager().lookupString("toast_profile_update_failed")
                )
            }

            1 -> AdhocAddUsersActivity.loadParticipantLists(target as AdhocAddUsersActivity)
            2 -> ChatController.flushPendingItems(target as ChatController)
            3 -> MainActivity.clearPermissionDeferral(target as MainActivity)
            else -> ProfileActivity.refreshFields(target as ProfileActivity)
        }
    }
}
